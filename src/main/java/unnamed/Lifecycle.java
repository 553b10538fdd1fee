package unnamed;

/** GameCanvas implements this interface; it declares nothing. */
public interface Lifecycle {
}
