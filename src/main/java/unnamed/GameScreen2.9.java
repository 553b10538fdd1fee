package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ============================================================================
// 游戏主屏幕类 (GameScreen)
// ============================================================================

final class GameScreen2 extends BaseScreen
{

	private static final int SHARED_BUFFER[] = new int[4];
	private static int horizonY = 36;
	private static int horizonOffset;
	private static int roadWidth = 280;
	private static int roadOffset;
	private static int drawDistance = 50;
	private static int cameraX;
	private static int cameraY;
	private static int cameraZ;
	private static int cameraShift;
	private static int cameraDepth = 1310720;
	private static int steerLimit = 212321;
	private static int steerStep = 154415;
	private static short lineWidths[];
	private static short lineOffsets[];
	private static short stripeWidths[];
	private static short stripeOffsets[];
	private static final short TURN_FRAMES[] = {
		-1, 105, 104, 103, 102, 106, 107, 108, -1
	};
	private static final int COLOR_RAMPS[][] = {
		{
			8998455, 8537657, 8077637, 7683149, 7157841, 6764373
		}, {
			9281975, 8690355, 8296370, 7574196, 7048626, 6391471
		}, {
			12508411, 11588083, 10733549, 9945065, 8893410, 7710426
		}, {
			3245269, 3047631, 2849995, 2652357, 2520256, 2256568
		}
	};
	private int colorRuns[];
	private int runCount;
	private int runLength;
	private int stripeColor;
	private int roadColor;
	private int lastColor;
	private int segmentCurves[];
	private int segmentHeights[];
	private Image roadImage;
	private int objectCursor = 0;
	private int depthLimits[] = null;
	private int steerThreshold1;
	private int steerThreshold2;
	private int steerThreshold3;
	private int steerThreshold4;
	private boolean started = false;
	private short messageId;
	private int resultStep;
	private boolean newRaceCompleted = false;
	private boolean cupCompleted = false;
	private int menuState;
	public int challengeType;
	private boolean challengeActive;
	private int menuCursor;
	private short pauseItems[];
	private short confirmItems[];
	private int gameMode;
	private Actor player;
	private Actor cars[];
	private Actor roadsideObjects[];
	private Actor racers[];
	private int challengeDistance;
	private int raceTime;
	private byte raceIndex;
	private int earnings;
	private TrackEngine track;
	private Widget widgets[];
	private int points;
	private short targetTime;
	private short stageNumber;
	private int stageScore;
	private int challengeStage;
	private Animation banner;
	public int menuFlags;
	private Widget popupWidget;
	private int popupTimer;
	private boolean resultShown;
	private int finishResult;
	private int dialogTick;
	private short dialogPages[][];
	private int dialogPage;
	private int dialogPageCount;
	private int dialogLine;
	private int dialogScreens;
	private int dialogLinesPerScreen;
	private int dialogHeight;
	private int dialogX;
	private int dialogPortraitX;
	private int dialogPortraitWidth;
	private int dialogPortrait;
	private Animation dialogAnimation;
	private static final int CHALLENGE_ACTOR_TYPE = GameData.actorTypes[1];
	private boolean challengeTriggered;
	private int challengeTimer;
	private Actor challengeActor;
	private int shownMessage;
	private int dialogY;
	private int messageState;
	private int pendingMessage;
	private int resultTitle;
	private int resultStats[][];

	private final void advanceResultStep()
	{
		outer: switch( resultStep )
		{
		case 0:
			// In challenge mode step 0 exits at once.
			if( gameMode == 7 )
			{
				setExitState( 1 );
				return;
			}
			setResultStep( 2 );
			return;

		case 2:
			for( int i = 0; i < widgets.length; i++ )
			{
				GameCanvas.releaseWidget( widgets[i] );
			}
			setExitState( 1 );
			return;

		case 3:
			if( getDialogScript( 0 ) != null && ( canvas.isCareer() || canvas.isStoryMode() ) )
			{
				setResultStep( 4 );
				return;
			}
			if( gameMode != 7 && gameMode != 3 )
			{
				setResultStep( 5 );
				return;
			}
			setResultStep( 6 );
			return;

		case 4:
			if( hasRecordPrompt() )
			{
				setResultStep( 5 );
				return;
			}
			setResultStep( 6 );
			return;

		case 5:
			setResultStep( 6 );
			return;

		case 6:
			// Any other finishResult leaves the step unchanged.
			switch( finishResult )
			{
			case 1:
				setResultStep( 8 );
				break;

			case 2:
				if( gameMode == 3 )
				{
					setResultStep( 10 );
					break;
				}
				setResultStep( 9 );
				break;

			default:
				break;
			}
			return;

		// Falls back to step 6 and, in challenge mode, requeues the message for the current
		// challenge type.
		case 7:
			setResultStep( 6 );
			if( gameMode == 7 )
			{
				switch( challengeType )
				{
				case 1:
					queueMessage( 184 );
					break outer;

				case 2:
					queueMessage( 185 );
					break outer;

				case 3:
					queueMessage( 186 );
					break outer;

				case 4:
					queueMessage( 188 );
					break outer;

				case 5:
					queueMessage( 190 );
					break outer;

				case 6:
					queueMessage( 191 );
					break;

				default:
					break;
				}
				return;
			}
			break;

		case 8:
		case 9:
		case 10:
			// Steps 8 to 10 lead to step 11 in challenge mode, otherwise to step 13.
			if( gameMode == 7 )
			{
				setResultStep( 11 );
				return;
			}
			setResultStep( 13 );
			return;

		case 11:
			if( gameMode == 7 )
			{
				setResultStep( 12 );
				return;
			}
			if( finishResult == 2 )
			{
				setResultStep( 14 );
				return;
			}
			setExitState( 15 );
			return;

		case 13:
			// Outside career and story mode step 13 exits; otherwise it goes on to step 11.
			if( !canvas.isCareer() && !canvas.isStoryMode() )
			{
				setExitState( 15 );
				break;
			}
			setResultStep( 11 );
			return;

		default:
			break;
		}
	}

	private final short[][] getDialogScript( int index )
	{
		short scripts[][][];
		// Returns null when there are no scripts or no script at this index.
		if( ( scripts = canvas.getDialogScripts() ) != null && scripts[index] != null )
		{
			return scripts[index];
		}
		return null;
	}

	private void setMenuState( int menuState )
	{
		GameCanvas canvas = this.canvas;
		int previousState = this.menuState;
		this.menuState = menuState;
		switch( menuState )
		{
		case 0:
			if( Device.isTouch() )
			{
				GameCanvas.setSoftKeys( 1, 2048 );
			} else
			{
				GameCanvas.setSoftKeys( 1, 0 );
			}
			setMenuFlags( 0x60000 | menuFlags );
			return;

		case 1:
			GameCanvas.setSoftKeys( 4, 16 );
			// The item lists are built only when coming from state 0, so returning from a submenu
			// keeps them.
			if( previousState == 0 )
			{
				pauseItems = new short[] {
					6, 22, 25, 24, 7, 10
				};
				confirmItems = new short[] {
					61, 62, 63, 5
				};
			}
			canvas.openMenu( true, 122, pauseItems.length, 1 );
			return;

		case 2:
			GameCanvas.setSoftKeys( 4, 0 );
			canvas.showConfirm( 25, 31 );
			return;

		case 3:
			GameCanvas.setSoftKeys( 4, 0 );
			canvas.showConfirm( 24, 30 );
			break;

		case 4:
			canvas.openMenu( true, 122, confirmItems.length, 1 );
			GameCanvas.setSoftKeys( 4, 16 );
			// The confirm list always opens on its first item.
			menuCursor = 0;
			return;

		case 5:
			canvas.wrapText( 11, 1, 145 );
			GameCanvas.setSoftKeys( 256, 128 );
			canvas.openMenu( true, 145, GameCanvas.getWrappedLineCount(), 1 );
			return;

		case 6:
			canvas.wrapText( 9, 1, 145 );
			GameCanvas.setSoftKeys( 256, 128 );
			canvas.openMenu( true, 145, GameCanvas.getWrappedLineCount(), 1 );
			return;

		default:
			break;
		}
	}

	private void showPopup( Widget widget )
	{
		canvas.attachWidget( popupWidget, widget );
		popupTimer = 1500;
	}

	// Each page holds a portrait id (151 = no portrait) and a text id
	private final void startDialog( short pages[][] )
	{
		if( dialogAnimation == null )
		{
			dialogAnimation = SpriteBank.newAnimation();
		}
		this.dialogPages = pages;
		dialogPage = 0;
		dialogPageCount = pages.length;
		int maxHeight = 0;
		for( int i = 0; i < dialogPageCount; i++ )
		{
			short portrait;
			int height;
			if( ( portrait = pages[i][0] ) != 151 && ( height = SpriteBank.frameHeight( portrait, 0 ) ) > maxHeight )
			{
				maxHeight = height;
			}
		}
		// Falls back to 48 px when no page has a portrait.
		dialogHeight = maxHeight == 0 ? 48 : maxHeight;
		// Must run before dialogPortraitX is set, because it sets dialogPortraitWidth for the
		// first page.
		layoutDialogPage();
		dialogPortraitX = -dialogPortraitWidth;
		// Slides in from off screen in 16.16: 48 px to the left in challenge mode, otherwise a
		// full screen width.
		dialogX = gameMode == 7 ? -3145728 : -( canvas.getWidth() << 16 );
		dialogTick = 0;
		// -35 px in 16.16.
		dialogY = -2293760;
		if( dialogPortrait != 151 )
		{
			dialogAnimation.play( 218, true, false );
			return;
		}
		dialogAnimation.play( 151, true, true );
	}

	private final void layoutDialogPage()
	{
		GameCanvas canvas = this.canvas;
		short pages[][] = this.dialogPages;
		int page = this.dialogPage;
		short portrait = pages[page][0];
		int portraitWidth = SpriteBank.frameWidth( portrait, 0 );
		int textWidth = canvas.getWidth() - portraitWidth - 6;
		canvas.wrapText( pages[page][1], 1, textWidth );
		int lineHeight = GameCanvas.getFontHeight( 1 );
		int linesPerScreen = dialogHeight / lineHeight;
		dialogPortrait = portrait;
		dialogLine = 0;
		dialogLinesPerScreen = linesPerScreen;
		// Ceiling of lines over linesPerScreen: 7 lines at 3 per screen give 3 screens, 6 lines
		// give 2.
		dialogScreens = 1 + GameCanvas.getWrappedLineCount() / dialogLinesPerScreen;
		if( GameCanvas.getWrappedLineCount() % dialogLinesPerScreen == 0 )
		{
			dialogScreens--;
		}
		dialogPortraitWidth = portraitWidth << 16;
		// Soft key 2 is shown while there is more text to page through, 8 on a single screen.
		if( dialogScreens > 1 )
		{
			GameCanvas.setSoftKeys( 0, 2 );
			return;
		}
		GameCanvas.setSoftKeys( 0, 8 );
	}

	public final void onChallengeEvent()
	{
		if( gameMode == 7 && challengeType == 6 && challengeActive )
		{
			triggerChallenge();
		}
	}

	private final void triggerChallenge()
	{
		// Runs once per challenge; startChallenge clears the flag for types 2, 4, 5 and 6.
		if( challengeTriggered )
		{
			return;
		}
		switch( challengeType )
		{
		case 2:
			challengeTimer = 5000;
			break;

		case 4:
			challengeTimer = 5000;
			break;

		case 5:
			// Releases the actor spawned when challenge 5 started.
			challengeActor.release();
			break;

		case 6:
			challengeTimer = 5000;
			break;

		default:
			break;
		}
		challengeTriggered = true;
	}

	private final void startChallenge( int challengeType )
	{
		Actor player = this.player;
		int textId = -1;
		switch( challengeType )
		{
		case 1:
			queueMessage( 184 );
			// 100 units in 16.16.
			challengeDistance = 6553600;
			break;

		case 2:
			challengeTriggered = false;
			queueMessage( 185 );
			break;

		case 3:
			challengeStage = 2;
			challengeTimer = 10000;
			queueMessage( 186 );
			break;

		case 4:
			challengeTriggered = false;
			queueMessage( 188 );
			break;

		case 5:
			challengeTriggered = false;
			// Spawns 5 units behind the player, in 16.16, at the same lateral offset.
			challengeActor = spawnActor( 1, CHALLENGE_ACTOR_TYPE, player.getPosition() - 327680, player.getOffsetX() );
			challengeActor.start();
			queueMessage( 190 );
			break;

		case 6:
			challengeTriggered = false;
			// Left inactive, so onChallengeEvent does nothing until challengeActive is set again.
			challengeActive = false;
			textId = 182;
			queueMessage( 191 );
			challengeDistance = 6553600;
			break;

		default:
			break;
		}
		if( textId != -1 )
		{
			short pages[][] = new short[1][2];
			pages[0][0] = 151;
			pages[0][1] = (short) textId;
			startDialog( pages );
			// Step 7 leads back to step 6 and requeues the challenge message once the dialog ends.
			setResultStep( 7 );
		}
		// Stored after the switch, so the cases above still see the previous challenge type.
		this.challengeType = challengeType;
	}

	// Shows the message now if none is on screen, otherwise waits for the current one
	private final void queueMessage( int pendingMessage )
	{
		this.pendingMessage = pendingMessage;
		// -1 means no message is on screen.
		if( shownMessage == -1 )
		{
			showQueuedMessage();
			return;
		}
		messageState = 2;
	}

	private final void showQueuedMessage()
	{
		int width = canvas.getWidth() - 8;
		canvas.wrapTextSlot( 0, pendingMessage, 1, width );
		shownMessage = pendingMessage;
		pendingMessage = -1;
		messageState = 0;
	}

	private void finishRace( boolean won )
	{
		GameCanvas canvas = this.canvas;
		int mode = this.gameMode;
		int title = 0;
		switch( mode )
		{
		case 0:
		case 1:
		case 2:
		case 6:
			// A forced result overrides the real placing: 2 forces first place and 3 forces last,
			// and each flag is cleared once used.
			if( !canvas.hasForcedResult( 2 ) && !canvas.hasForcedResult( 3 ) )
			{
				if( this.player.getPlacing() == 0 )
				{
					title = 177;
					break;
				}
				title = 178;
				break;
			}
			if( canvas.hasForcedResult( 2 ) )
			{
				title = 177;
				this.player.setPlacing( 0 );
				canvas.clearForcedResult( 2 );
				break;
			}
			title = 178;
			this.player.setPlacing( racers.length - 1 );
			canvas.clearForcedResult( 3 );
			break;

		case 3:
			title = won ? 139 : 140;
			break;

		case 4:
		case 5:
			title = won ? 177 : 178;
			break;

		case 7:
			canvas.storeRaceTime( this.raceTime );
			canvas.storeLapResult( this.player.getBestTime() );
			canvas.storeEarnings( earnings );
			GameCanvas.markRaceCompleted( canvas.getCurrentCup(), canvas.getCurrentRace() );
			// Challenge mode stores its numbers and returns without building a result table or
			// saving progress.
			return;

		default:
			break;
		}

		Actor player = this.player;
		boolean career = canvas.isCareer();
		int time;
		if( mode != 3 && mode != 5 )
		{
			// In mode 2, a player with bonuses who has not finished gets the best time plus the
			// current race time.
			if( mode == 2 )
			{
				if( player.getBonusCount() == 0 )
				{
					time = player.getRaceTime();
				} else if( !player.isFinished() )
				{
					int bestTime = player.getBestTime();
					time = bestTime + player.getRaceTime();
				} else
				{
					time = player.getBestTime();
				}
			} else
			{
				time = player.getBestTime();
			}
		} else
		{
			time = player.getRaceTime();
		}
		// A bonus count of -1 is shown as 0.
		int bonusCount = player.getBonusCount() == -1 ? 0 : player.getBonusCount();
		int reward = 0;
		if( won )
		{
			reward = canvas.getRaceReward( canvas.getCurrentCup(), canvas.getCurrentRace() );
		}
		int stats[][];
		switch( mode )
		{
		case 0:
		case 2:
			if( career )
			{
				// In career mode each table gets an extra reward row, which is 0 unless the race
				// was won.
				stats = new int[][] {
					{ 154, player.getPlacing() + 1 }, { 155, time }, { 73, raceTime }, { 156, bonusCount }, { 167, points }, { 153, reward }
				};
				break;
			}
			stats = new int[][] {
				{ 154, player.getPlacing() + 1 }, { 155, time }, { 73, raceTime }, { 156, bonusCount }, { 167, points }
			};
			break;

		case 1:
			if( career )
			{
				stats = new int[][] {
					{ 154, player.getPlacing() + 1 }, { 155, time }, { 167, points }, { 153, reward }
				};
				break;
			}
			stats = new int[][] {
				{ 154, player.getPlacing() + 1 }, { 155, time }, { 167, points }
			};
			break;

		case 3:
			if( career )
			{
				stats = new int[][] {
					{ 155, time }, { 151, targetTime }, { 167, points }, { 153, reward }
				};
				break;
			}
			stats = new int[][] {
				{ 155, time }, { 151, targetTime }, { 167, points }
			};
			break;

		case 4:
			if( career )
			{
				stats = new int[][] {
					{ 158, stageNumber }, { 155, time }, { 159, stageScore }, { 167, points }, { 153, reward }
				};
				break;
			}
			stats = new int[][] {
				{ 158, stageNumber }, { 155, time }, { 159, stageScore }, { 167, points }
			};
			break;

		case 5:
		case 6:
			if( career )
			{
				stats = new int[][] {
					{ 155, time }, { 167, points }, { 153, reward }
				};
				break;
			}
			stats = new int[][] {
				{ 155, time }, { 167, points }
			};
			break;

		default:
			stats = new int[0][];
			break;
		}
		resultTitle = title;
		resultStats = stats;

		if( won && canvas.isCareer() )
		{
			byte cup = canvas.getCurrentCup();
			byte race = canvas.getCurrentRace();
			GameCanvas.addMoney( canvas.getRaceReward( cup, race ) );
			if( mode == 6 )
			{
				// Checked before markRaceCompleted, so the flag is set only on the first
				// completion.
				if( !GameCanvas.isRaceCompleted( cup, race ) )
				{
					newRaceCompleted = true;
				}
				canvas.updateCup( cup );
			}
			// Read before marking the race, so cupCompleted is set only when this race completes
			// the cup.
			boolean wasCupCompleted = canvas.isCupCompleted( cup );
			GameCanvas.markRaceCompleted( cup, race );
			if( canvas.isCupCompleted( cup ) && !wasCupCompleted )
			{
				cupCompleted = true;
			}
			if( this.gameMode == 3 || this.gameMode == 5 )
			{
				canvas.storeLapResult( this.player.getRaceTime() );
			}
		}
		canvas.storeEarnings( earnings );
		if( this.gameMode == 4 )
		{
			canvas.storeStage( stageNumber );
		} else if( raceIndex > -1 )
		{
			canvas.storeRaceTime( this.raceTime );
			canvas.storeLapResult( this.player.getBestTime() );
		}
		// Progress is saved before the results screen is told it is ready.
		GameCanvas.saveProgress( true );
		canvas.onResultsReady();
	}

	// Draws one road scanline and records colour runs for the side fill
	private void drawRoadLine( Graphics graphics, Image image, int line, int y, int bandOffset, int centerX, int bandLength, int bandStart, int offsets[] )
	{
		int band;
		// Wraps the band once, so bandStart + bandOffset must stay below twice bandLength.
		if( ( band = bandStart + bandOffset ) > bandLength )
		{
			band -= bandLength;
		}
		int lineX = centerX + offsets[line];
		short srcX = 0;
		runLength += 2;
		int previousColor = lastColor;
		int color;
		int x;
		short width;
		// Bit 16 is the lowest bit of the integer part of the 16.16 band, so road and stripe
		// colours alternate once per whole unit of band.
		if( ( band >> 16 & 1 ) == 0 )
		{
			color = roadColor;
			x = lineX - lineOffsets[line];
			width = lineWidths[line];
		} else
		{
			// Stripe rows are read from the mirrored line, so line must stay within 0..63.
			int mirrored = 63 - line;
			color = stripeColor;
			x = lineX - stripeOffsets[line];
			srcX = lineWidths[mirrored];
			width = stripeWidths[line];
			line = mirrored;
		}
		// Each road line covers two screen rows, drawn at y and y + 1, so runLength grows by 2 per
		// call.
		int srcY = line >> 1;
		if( width > 0 )
		{
			graphics.drawRegion( image, srcX, srcY, width, 1, 0, x, y, 20 );
			graphics.drawRegion( image, srcX, srcY, width, 1, 0, x, y + 1, 20 );
		}
		int runs[];
		// A -1 start y in the first run means nothing has been recorded yet; the first call stores
		// its y and opens the run.
		if( ( runs = this.colorRuns )[1] == -1 )
		{
			runs[1] = y;
		} else if( color != previousColor )
		{
			// each run is stored as colour, start y, length
			int base = runCount * 3;
			runs[base] = previousColor;
			runs[base + 2] = runLength;
			// Writes the start y of the next run, three slots on, so colorRuns must hold room for
			// one run beyond runCount.
			runs[base + 1 + 3] = y;
			runLength = 0;
			runCount++;
		}
		lastColor = color;
	}

	private void placeRoadsideObjects( int line, int screenY, int centerX, int nearLimit, int farLimit, int scale, int cameraPosition, int offsets[] )
	{
		int firstIndex;
		int index = firstIndex = objectCursor;
		Actor objects[] = this.roadsideObjects;
		// Half the line width in 16.16, used to scale each object's lateral offset to this
		// scanline.
		int lineScale = lineWidths[line] << 15;
		int lineOffset = offsets[line];
		int distance;
		if( ( distance = distanceAhead( cameraPosition, objects[index].getPosition() ) ) < depthLimits[0] )
		{
			// Walks the ring of objects backwards from the saved cursor and stops once an object
			// leaves the (nearLimit, farLimit] range, or after one full lap.
			for( ; distance > nearLimit && distance <= farLimit; distance = distanceAhead( cameraPosition, objects[index].getPosition() ) )
			{
				Actor object;
				if( ( object = objects[index] ).isActive() )
				{
					int scaledX = FixedMath.mul( object.getOffsetX(), lineScale );
					// 52428 is about 0.8 in 16.16, so objects sit at 80% of the scaled offset.
					object.setScreenX( centerX + ( FixedMath.mul( scaledX, 52428 ) >> 16 ) + lineOffset );
					object.setScreenY( screenY );
					object.setDepth( distance );
					object.setScale( scale );
				}
				if( --index < 0 )
				{
					index += objects.length;
				}
				if( firstIndex == index )
				{
					break;
				}
			}
		}
		// The cursor is kept so the next scanline resumes where this one stopped.
		objectCursor = index;
	}

	private int steerFrame( int steer )
	{
		// Returns 0..8. Thresholds 1..4 must ascend, and exactly ±steerThreshold1 maps to the
		// centre value 4.
		if( steer < -steerThreshold4 )
		{
			return 0;
		}
		if( steer < -steerThreshold3 )
		{
			return 1;
		}
		if( steer < -steerThreshold2 )
		{
			return 2;
		}
		if( steer < -steerThreshold1 )
		{
			return 3;
		}
		if( steer <= steerThreshold1 )
		{
			return 4;
		}
		if( steer <= steerThreshold2 )
		{
			return 5;
		}
		if( steer <= steerThreshold3 )
		{
			return 6;
		}
		if( steer <= steerThreshold4 )
		{
			return 7;
		}
		return 8;
	}

	private int depthScaleIndex( int value )
	{
		// Larger values give smaller indices 0..7, so the thresholds must descend.
		if( value > 394723 )
		{
			return 0;
		}
		if( value > 274006 )
		{
			return 1;
		}
		if( value > 202309 )
		{
			return 2;
		}
		if( value > 153288 )
		{
			return 3;
		}
		if( value > 116523 )
		{
			return 4;
		}
		if( value > 86966 )
		{
			return 5;
		}
		if( value > 61800 )
		{
			return 6;
		}
		return 7;
	}

	// Blends toward the next segment's value over the last 5 units of the current one
	private int currentSegmentHeight()
	{
		TrackEngine track = this.track;
		int position = player.getPosition();
		int segment = track.segmentAt( position );
		int heights[] = this.segmentHeights;
		int nextSegment;
		int nextStart;
		if( ( nextSegment = segment + 1 ) == track.getSegmentCount() )
		{
			nextStart = track.getLength();
		} else
		{
			nextStart = track.getSegmentStart( nextSegment );
		}
		int remaining;
		if( ( remaining = nextStart - position ) <= 327680 )
		{
			int delta;
			// The track loops, so the last segment blends toward the first segment's height.
			if( segment == track.getSegmentCount() - 1 )
			{
				delta = heights[0] - heights[segment];
			} else
			{
				delta = heights[segment + 1] - heights[segment];
			}
			// 327680 is 5 units in 16.16. With 2.5 units left the factor is 0.5, so heights 10 and
			// 20 give 15.
			int blend = FixedMath.mul( delta, FixedMath.div( 327680 - remaining, 327680 ) );
			return heights[segment] + blend;
		}
		return heights[segment];
	}

	// Distance along the looping track from one position to another
	private int distanceAhead( int from, int to )
	{
		int distance;
		// Adds the track length once, so both positions must lie within 0..length. With length
		// 1000, from 990 to 10 gives 20.
		if( ( distance = to - from ) < 0 )
		{
			distance += track.getLength();
		}
		return distance;
	}
}
