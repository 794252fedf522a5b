import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable
{
	public static GameCanvas instance;

	public static int     state = 0;
	public static int     nextState = 0;
	public static int     stateTimer = 0;
	private static byte[] buffer;
	public static boolean defaultPortraits = true;
	private static long   lastTime;
	private static Player[] players;
	public static int     keyStates;
	public static int     frameCount = 0;
	public static int     selectedLevel;
	public static int[]   slotValues;
	public static short[][] levelData;
	private static long   startTime;
	public static int     levelCount;
	public static int     pendingLevel = -1;
	public static int[]   lookupTable;
	public static int[]   timers;
	public static int[][] tileGrid;
	public static int[][] collisionGrid;
	public static int[][] objectGrid;
	public static String[] messages;
	public static int     viewX;
	public static int     viewY;
	public static int     viewScale;
	public static boolean blinkEnabled;
	public static int     offsetX;
	public static int     offsetY;
	public static int     depth;
	public static int     layerCount;
	public static int     activeShip = -1;
	public static int[]   entityIds;
	public static int     entityCount;
	public static int[]   posX;
	public static int[]   posY;
	public static int[]   bodySize;
	public static int[]   prevY;
	public static int[]   bodyFlags;
	public static byte[]  entityType;
	public static boolean[] bodyMovable;
	public static int     airControl;
	public static int     friction2;
	public static int     fontOffsetY = 33;
	public static int     angle2 = -1;
	public static int     worldMinX;
	public static int     worldMaxX;
	public static int     worldMinY;
	public static int     worldMaxY;
	public static int     camX;
	public static int     camY;
	public static int     camTargetX;
	public static int     camTargetY;
	public static int     camTargetZ;
	public static int     camVelX;
	public static int     camVelY;
	public static int     shakeX;
	public static int     shakeY;
	public static boolean introDone = false;
	public static int     ceilingY = 72;
	public static int     brightness = 100;
	public static short[] backgroundSprites;
	public static short[] backgroundTiles;
	public static Image[] decorImages;
	public static Image   arrowLeftImage;
	public static Image   arrowRightImage;
	public static Image[] cutsceneFrames;
	public static Image[] cutsceneBgs;
	public static Image[] cutsceneFx;
	public static Image[] backgroundImages;
	public static Image   cutsceneLogo;
	public static Image   panelImage = null;
	public static Image   backgroundImage = null;
	public static Image[] flameImages2 = null;
	public static int     creditsPage = 0;
	public static String[] creditsNames;
	public static String[] creditsRoles;
	public static boolean creditsDone = false;
	public static boolean creditsSkipped = false;

	// planet map (8 bit fixed point camera)
	public static int     mapX;
	public static int     mapY;
	public static int     mapTargetX;
	public static int     mapTargetY;
	public static int     shipX;
	public static int     shipY;
	public static int     planetX;
	public static int     planetY;
	public static int     planetPulse;
	public static boolean shipVisible;
	public static boolean planetVisible;
	public static Image   pointerImage;
	public static Image   shipImage;
	public static Image   planetImage;

	// intro
	public static int     introTimer;
	public static int     introCamX;
	public static int     introCamY;
	public static int     introCeiling;
	public static String  gameTitle;
	public static String  gameVersion;

	public static short[] sinTable;
	public static short[] cosTable;

	public static Image[] staticImages;
	public static int[]   staticIds;

	// main menu face
	public static boolean staticEnabled = true;
	public static boolean wobbleEnabled = true;
	public static boolean showFrame = false;
	public static boolean blinkState = false;
	public static int     faceX = 59;
	public static int     faceY = 140;
	public static int     faceSize = 100;
	public static int     backgroundColor = 0;
	public static int     characterIndex = 0;
	public static String[] characterNames = { "Kachoo", "NikSak", "Rara", "Corakllquar", "Brad", "NotPing" };

	// carousel menu
	public static Image[] carouselImages;
	public static Image[] arrowImages;
	public static int     carouselState;
	public static long    gameStartTime;
	public static int     carouselAngle;
	public static int     carouselStep;
	public static int     carouselHalfStep;
	public static int     carouselCount;
	public static int     carouselSelectorId;
	public static int     carouselOffset;
	public static int     arrowPhase;

	/**
	* Draws the left and right edge arrows.
	*/
	public static final void drawEdgeMarkers()
	{
		// posX is 16.16: 7208960 is 110 px and 68812800 is 1050 px.
		int faceIdx = 0;

		// Left
		if ( posX[ 0 ] > 7208960 )
			drawImage( arrowLeftImage, 4, 104, 0 );

		// Right
		if ( posX[ 0 ] < 68812800 )
			drawImage( arrowRightImage, 107, 104, 0 );
	}

	// triplets of image index, x, y
	public static final void drawSprites( short[] spriteType )
	{
		if ( spriteType == null ) return;

		Image img;
		int   w;
		int   bgAdd = 0;

		int offs = 64 - ceilingY * camX / 100;

		// Entries are (image index, x, y) triplets, so the length must be a multiple of 3. Null
		// images are skipped.
		for ( int i = 0; i < spriteType.length; i += 3 )
		{
			if ( ( img = decorImages[ spriteType[ i ] ] ) == null ) continue;

			int x = offs + mirrorX( spriteType[ i + 1 ] ) - img.getWidth() / 2;
			int y = 0 + spriteType[ i + 2 ] - img.getHeight() / 2;

			w = img.getWidth();
			// Culls sprites a full width beyond either edge of the 128 px screen.
			if ( x <= -w || x >= 128 + w ) continue;

			drawImage( img, x, y, 0 );
		}
	}

	public static final void drawScene()
	{
		int x;

		// bg
		x = 64 - ceilingY * camX / 100;
		int offs = x;

		if ( x > 0 ) x = 0;

		// Strip is a left cap (28 px advance), 17 middle tiles of 46 px, then a right cap. Only
		// tiles overlapping the screen are drawn.
		drawImage( backgroundImages[ 0 ],    x, 0, 0 );       x += 28;
		for ( int i = 0; i < 17; i++ )
		{
			if ( x + 46 > 0 && x <= 128 ) drawImage( backgroundImages[ 1 ],    x, 0, 0 );       x += 46;
		}
		if ( x <= 128 ) drawImage( backgroundImages[ 2 ],    x, 0, 0 );

		// logo
		x = offs + 72 * mirrorX( 193 ) / 100;
		drawImage( cutsceneLogo,    x - cutsceneLogo.getWidth() / 2, 2, 0 );

		drawPanel( offs + 299,    46, 0 );
		drawPanel( offs + 553,    46, 1 );

		drawSprites( backgroundTiles );

		// logo flash
		if ( creditsPage > 0 )
		{
			int y = 2 + cutsceneLogo.getHeight() / 2;

			// circle
			setColor( 0x00ff0000 );

			int r = creditsPage;

			if ( x > -r && x < 128 + r && y > -r && y < 160 + r )
				for ( int j = 0; j < 2; j++ )
				{
					for ( int i = 20; i < 360; i += 90 )
						drawArc( x - r, y - r, r + r, r + r, i, 50 );

					r--;
				}

			creditsPage += 2;

			// The ring radius grows 2 per frame and restarts at 5 after 30. A value of 0 disables
			// it.
			if ( creditsPage > 30 ) creditsPage = 5;
		}

		for ( int i = 0; i < entityCount; i++ )
		{
			if ( ( bodyFlags[ i ] & 4 ) <= 0 || ! bodyMovable[ i ] || entityType[ i ] <= 0 ) continue;

			// Dividing by 100 before multiplying keeps the value in int range. For 1050 px,
			// 68812800/100*72 = 49545216, and >>16 gives 756 (72% of 1050). 68812800*72 would
			// overflow.
			x = 72 * (   posX[ i ] / 100 ) >> 16;
			int y = 72 * (   posY[ i ] / 100 ) >> 16;

			drawImage( cutsceneFx[ 1 ],    offs + x - cutsceneFx[ 1 ].getWidth() / 2, 0 + y - cutsceneFx[ 1 ].getHeight(), 0 );
			drawImage( cutsceneFx[ 0 ],    offs + x - cutsceneFx[ 0 ].getWidth() / 2, 0, 0 );

			int type = entityType[ i ] - 1;

			Image img;
			img = cutsceneFrames[ type ];
			switch ( type )
			{
				case 4:
					if ( ! defaultPortraits ) img = cutsceneBgs[ type ];
					break;
				default:
					break;
			}

			drawImage( img,    offs + x - img.getWidth() / 2, 0 + y - img.getHeight() / 2, 0 );

			if ( creditsSkipped && offs + x > -100 && offs + x < 128 + 100 )
			{
				String txt = creditsNames[ type ];
				if ( creditsDone ) txt = creditsRoles[ type ];

				drawText( offs + x - measureText( txt, 3 ) / 2,    105, txt, 3 );
			}
		}
	}

	public static final void drawPanel( int x, int y, int flagImg )
	{
		int w = panelImage.getWidth();
		int h = panelImage.getHeight();

		x = x - w / 2;                // centered

		setColor( 0x00000000 );
		// The clip keeps the flame drawn behind the panel inside the panel rectangle.
		setClip( x, y, w, h );
		fillRect( x, y, w, h );
		setColor( 0x00ffffff );

		// The flame shifts with the panel's screen position, giving a parallax effect.
		drawFlame( flagImg, x - w + w * x / 128, y );

		if ( x >= -w && x <= 128 ) drawImage( panelImage,    x, y, 0 );

		// Resets the clip to the whole 128x160 screen, not to any earlier clip.
		setClip( 0, 0, 128, 160 );
	}

	public static final void drawOutsideScene()
	{
		if ( backgroundImage == null ) backgroundImage = loadImageByName( "outside.pim", "outside.ppl" );

		if ( flameImages2 == null )
		{
			flameImages2 = new Image[ 2 ];

			flameImages2[ 0 ] = loadImageByName( "flame0.pim", "flame0.ppl" );
			flameImages2[ 1 ] = loadImageByName( "flame1.pim", "flame1.ppl" );
		}

		setColor( 0 );
		fillRect( 0, 0, 128, 160 );

		drawFlameRow( 0, 0, 0, true );

		drawImage( backgroundImage,    33, 65, 0 );

		drawImage( flameImages2[ (int) ( now() / 100 % 2 ) ],    30, 78, 0 );
	}

	public static final void initPlanetView( int px, int py, int planetId )
	{
		mapX = mapY = mapTargetX = mapTargetY = shipX = shipY = 0;
		shipVisible = true;
		planetX = px;
		planetY = py;
		planetPulse = 1;

		// A negative planetId hides the planet and skips loading its image. Ship and pointer are
		// always loaded.
		if ( planetId >= 0 )
		{
			if ( planetImage == null ) planetImage = loadImageByName( "planet.pim", "planet.ppl" );
			planetVisible = true;
		}
		else planetVisible = false;

		if ( shipImage == null ) shipImage = loadImageByName( "ship.pim", "ship.ppl" );
		if ( pointerImage == null ) pointerImage = loadImageByName( "pointer.pim", "pointer.ppl" );
	}

	public static final void releasePlanetImages()
	{
		planetImage = shipImage = pointerImage = null;
	}

	public static final void centerOnTarget()
	{
		setCameraPosition( planetX, planetY );
	}

	public static final void setCameraPosition( int x, int y )
	{
		mapX = x << 8;                // 8 fixed
		mapY = y << 8;
		// Target equals position, so the camera starts without panning.
		mapTargetX = mapX;
		mapTargetY = mapY;
	}

	public static final void panToTarget()
	{
		setTargetPosition( planetX, planetY );
	}

	public static final void setTargetPosition( int x, int y )
	{
		// The half-pixel offset (128 in 8-bit fixed point) is what lets stepCamera finish.
		// Division by 10 truncates, so the camera stalls just under 10 units short of the target.
		// From below it stalls above x*256+118, and from above below x*256+138. Both stall points
		// fall in whole pixel x. Without the offset, an approach from below would stall in pixel
		// x-1 and never match.
		mapTargetX = ( x << 8 ) + 128;
		mapTargetY = ( y << 8 ) + 128;
	}

	// returns true once the camera has arrived
	public static final boolean stepCamera()
	{
		// smooth out
		mapX += ( mapTargetX - mapX ) / 10;
		mapY += ( mapTargetY - mapY ) / 10;

		// Compares only bits 8..23, the whole-pixel part, so sub-pixel remainders and the top byte
		// are ignored.
		if ( ( mapX & 0x00ffff00 ) == ( mapTargetX & 0x00ffff00 ) && ( mapY & 0x00ffff00 ) == ( mapTargetY & 0x00ffff00 ) ) return true;

		return false;
	}

	public static final void drawPlanetMap()
	{
		setColor( 0x00000000 );
		fillRect( 0, 0, 128, 160 );

		// Puts the camera point at screen centre (64, 80).
		int offsX = -( mapX >> 8 );
		int offsY = -( mapY >> 8 );

		drawFlameRow( 0, offsX - 64, offsY - 80, false );

		int x = shipX + offsX + 64;
		int y = shipY + offsY + 80;

		setColor( 0x00ffffff );

		drawFlameParticle( x, y );

		if ( shipVisible )
		{
			drawImage( pointerImage,    x - 16, y - 58 - 2, 0 );
			// The sprite is centred in a 33 px band above the point, just over the pointer.
			drawImage( shipImage,    x - shipImage.getWidth() / 2, y - 58 + ( 33 - shipImage.getHeight() ) / 2 - 2, 0 );
		}

		x = planetX + offsX + 64;
		y = planetY + offsY + 80;

		drawFlameParticle( x, y );

		if ( planetPulse > 0 )
		{
			setColor( 0x00ff0000 );

			int r = planetPulse;

			drawArc( x - r, y - r, r * 2, r * 2, 20,  50 );
			drawArc( x - r, y - r, r * 2, r * 2, 110, 50 );
			drawArc( x - r, y - r, r * 2, r * 2, 200, 50 );
			drawArc( x - r, y - r, r * 2, r * 2, 290, 50 );

			planetPulse++;
			// The pulse radius cycles 1..20.
			if ( planetPulse > 20 ) planetPulse = 1;
		}

		if ( planetVisible )
		{
			drawImage( pointerImage,    x - 16, y - 58 - 2, 0 );
			drawImage( planetImage,    x - planetImage.getWidth() / 2, y - 58 + ( 33 - planetImage.getHeight() ) / 2 - 2, 0 );
		}
	}

	public static final void drawZoomFrame( int camLerp )
	{
		updateScene();
		drawScene();

		if ( camLerp < 100 )
		{
			brightness = camLerp;
			ceilingY = camLerp * 72 / 100;
			// For example, camLerp 50 gives 36. The value is kept at least 1 so drawPlayer never
			// sees 0.
			if ( ceilingY == 0 ) ceilingY = 1;

			drawPlayer( 6, 200 * 65536,    true );

			// Restored because drawScene and drawSprites read ceilingY as their parallax factor on
			// later frames.
			brightness = 100;
			ceilingY = 72;
		}
		else drawPlayer( 6, 200 * 65536,    true );

		drawPlayerTinted();
		drawSprites( backgroundSprites );

		resetState2();
	}

	public static final void prepareIntro()
	{
		introCamX = posX[ 0 ];
		introCamY = posY[ 0 ];

		// Needs at least 5 entities.
		for ( int i = 0; i < 5; i++ ) prevY[ i ] = posY[ i ];

		if ( activeShip >= 0 ) releaseJoint();

		startJingleB();

		introCeiling = ceilingY;
		introTimer = 150;

		allocateSprites();

		// credits
		if ( gameTitle == null )
		{
			gameTitle   = getString( 0x00050000 );
			gameVersion = getString( 0x00050001 );
		}
	}

	// returns true once the intro has ended
	public static final boolean updateIntro2()
	{
		moveCamera( introCamX, introCamY, 0 );
		brightness = 100;
		ceilingY = introCeiling;

		renderWorld( false );

		// fade-in
		if ( introTimer < 100 )
		{
			// The timer is even while above 50, so this fires every other frame.
			if ( introTimer % 4 == 0 ) introCeiling++;
			brightness = introTimer;
		}

		if ( introTimer > 0 )
		{
			if ( introTimer < 50 )
			{
				ceilingY = introTimer * 2 * 72 / 100;

				for ( int i = 0; i < 5; i++ )
				{
					// Stays within int because this branch needs introTimer >= 1. The largest
					// value is 98^4, about 92 million, so ">> 2" moves bodies up faster and faster
					// as the timer falls.
					int d = ( 100 - introTimer * 2 ) * ( 100 - introTimer * 2 ) * ( 100 - introTimer * 2 ) * ( 100 - introTimer * 2 );
					posY[ i ] -= d >> 2;
					// The divide by 2000 comes first so the product with a cos value (up to 1000)
					// stays in int range.
					posX[ i ] += d / 2000 * cos( ( 50 - introTimer ) * 45 );
				}

				// Together with the "-= 2" below, the timer falls by only 1 per frame once it is
				// under 50.
				introTimer++;
			}

			drawPlayerTinted();
		}

		drawRain();

		// title slides in from the sides
		int angle = 90;
		// Title slide: angle goes from 0 at timer 150 up to 88 at timer 106. cosTable is scaled by
		// 1000, so the offset runs from 128 px (off screen) to 0 (centred).
		if ( introTimer > 105 ) angle = ( 150 - introTimer ) * 2;

		drawText( ( 128 - measureText( gameTitle, 0 ) ) / 2 - 128 * cosTable[ angle ] / 1000,    40, gameTitle, 0 );
		drawText( ( 128 - measureText( gameVersion, 0 ) ) / 2 + 128 * cosTable[ angle ] / 1000,    51, gameVersion, 0 );

		resetState2();

		introTimer -= 2;

		// skip
		if ( pickSlot( 2, -1 ) == 2 ) introTimer = -38;

		if ( introTimer < -40 )
		{
			requestScene( 6, 0 );
			freeSprites();
			introDone = true;
			return true;
		}

		return false;
	}

	public static final int sin( int value )
	{
		while ( value < 0 ) value += 360;
		while ( value >= 360 ) value -= 360;

		// Tables are indexed by whole degrees and scaled by 1000. loadTrigTables must run first.
		return sinTable[ value ];
	}

	public static final int cos( int value )
	{
		while ( value < 0 ) value += 360;
		while ( value >= 360 ) value -= 360;

		return cosTable[ value ];
	}

	public static final void loadTrigTables()
	{
		if ( sinTable == null ) sinTable = readShorts( "sin1000.bin" );    // sine
		if ( cosTable == null ) cosTable = readShorts( "cos1000.bin" );    // cosine
	}

	public static final void loadStaticImages()
	{
		if ( staticImages == null )
		{
			staticImages = new Image[ 4 ];

			for ( int i = 0; i < 4; i++ )
				staticImages[ i ] = loadImageByName( "static" + i + ".pim", "static" + i + ".ppl" );
		}

		// 49 = 7 rows (y 0..138 in steps of 23) times at most 7 columns (a start in -29..0 in
		// steps of 23 up to 128).
		if ( staticIds == null ) staticIds = new int[ 49 ];
	}

	public static final void releaseStaticImages()
	{
		staticImages = null;
		staticIds = null;
	}

	public static final void drawMainMenu()
	{
		// The wobble mixes three sine periods, so the face never repeats quickly. Size gets a +40
		// base while wobbling.
		loadStaticImages();

		setColor( backgroundColor );
		fillRect( 0, 0, 128, 160 );

		if ( wobbleEnabled )
			drawGlobe( faceX + 12 * sinTable[ (int) ( now() / 5 % 360 ) ] / 1000,    faceY + 16 * sinTable[ (int) ( now() / 3 % 360 ) ] / 1000,    faceSize + 40 + 20 * sinTable[ (int) ( now() / 14 % 360 ) ] / 1000 );
		else            drawGlobe( faceX,                                            faceY,                                                                            faceSize );

		// tv static
		if ( staticEnabled )
		{
			int v = 0;
			for ( int i = 0; i <= 160; i += 23 )
			{
				for ( int j = -nextRandomHigh() % 30; j <= 128; j += 23 )
				{
					// pick a tile different from the last one drawn here
					int t2;
					// Each cell must change tile every frame so the static keeps moving. On the
					// first frame staticIds is all 0, so tile 0 is never picked there.
					do
						t2 = nextRandomHigh() % 4;
					while ( t2 == staticIds[ v ] );

					staticIds[ v ] = t2;

					drawImage( staticImages[ t2 ],    j, i, 0 );

					v++;
				}
			}
		}

		if ( showFrame )
		{
			setColor( 0x00ffffff );
			fillRect( 0, 0, 128, 10 );
			fillRect( 0, 0, 10, 160 );
			fillRect( 118, 0, 10, 160 );

			fillRect( 0, 130, 128, 30 );
			setColor( 0x00000000 );
			drawRect( 10, 10, 107, 119 );

			if ( characterIndex >= 0 )
				drawText( -1000, 138, characterNames[ characterIndex ], 1 );
		}
	}

	public static final void drawGlobe( int x, int y, int menuType )
	{
		int menu = menuType;

		// menuType is a percent scale. At 100 the face is 51x116 with a 2 px black outline.
		int w = 51 * menu / 100;
		int h = 116 * menu / 100;
		setColor( 0x00000000 );
		fillArc( x - w / 2 - 2,    y - h / 2 - 2,    w + 2 + 2,    h + 2 + 2,    0,    360 );

		if ( staticEnabled )    setColor( 6908265 );
		else                    setColor( 10494192 );

		fillArc( x - w / 2,        y - h / 2,    w,    h,    0,    360 );

		// mouth
		setColor( 0x00000000 );

		int armW = 28 * menu / 100;
		int armH = 6 * menu / 100;

		// Doubles the mouth height every other 150 units of now().
		if ( blinkEnabled && ! showFrame && ( now() / 150 & 1 ) > 0 )
			fillArc( x - armW / 2,    y - armH * 2,    armW,    armH * 2,    0,    360 );
		else
			fillArc( x - armW / 2,    y - armH,    armW,    armH,    0,    360 );

		// eye
		setColor( 0x00ffffff );

		int eye  = 17 * menu / 100;
		int eye2 = 8  * menu / 100;

		int i;
		for ( i = 0; i < 3; i++ )
			fillArc( x - 3 * eye / 2 + i * eye,    y - 45 * h / 100,    eye,    eye,    0,    360 );

		setColor( 0x00000000 );
		for ( i = 0; i < 3; i++ )
			fillArc( x - 3 * eye / 2 + i * eye + eye / 3,    y - 45 * h / 100 + eye / 3,    eye2,    eye2,    0,    360 );

		// random blink, covering the eyes with skin colour
		if ( blinkState || ! showFrame && nextRandomHigh() > 240 )
		{
			if ( staticEnabled )    setColor( 6908265 );
			else                    setColor( 10494192 );
			for ( i = 0; i < 3; i++ )
				fillArc( x - 3 * eye / 2 + i * eye,    y - 45 * h / 100,    eye,    eye,    0,    360 );

			blinkState = ! blinkState;
		}
	}

	public static final void releaseMenuImages()
	{
		carouselImages = null;
		arrowImages = null;
	}

	public static final void setupCarousel( String[] images, int start )
	{
		carouselCount = images.length;
		// images must not be empty (division by zero). For example, 5 images give step 72 and half
		// step 36.
		carouselStep = 360 / carouselCount;
		carouselHalfStep = carouselStep / 2;

		carouselImages = new Image[ carouselCount ];
		for ( int i = 0; i < carouselCount; i++ )
			carouselImages[ i ] = loadImageByName( images[ ( i + start ) % carouselCount ] + ".pim", images[ ( i + start ) % carouselCount ] + ".ppl" );

		arrowImages = new Image[ 2 ];
		arrowImages[ 0 ] = loadImageByName( "arrow_left.pim", "arrow_left.ppl" );
		arrowImages[ 1 ] = loadImageByName( "arrow_right.pim", "arrow_right.ppl" );

		allocEntities( 10 + carouselCount * 2 + 1 );
		allocateJoints( carouselCount );

		angle2 = -10;
		airControl = 30000;
		friction2 = 64000;
		carouselAngle = 0;

		// Entity id layout: anchors at 10..10+n-1, balls at 10+n..10+2n-1, and the selector at
		// 10+2n, which matches allocEntities(10+2n+1).
		carouselSelectorId = 10 + carouselCount * 2;
		carouselOffset = start;

		// inner ring anchors and the outer balls hanging from them
		for ( int i = 0; i < carouselCount; i++ )
		{
			// Positions are 16.16 and sin/cos are scaled by 1000. 5242*1000 is about 80 px, and
			// the balls at 6881*1000 are about 105 px.
			addEntity( i + 10,        5242 * cos( 90 + i * carouselStep ),        5242 * sin( 90 + i * carouselStep ),        5 * 65536,                     200,    0, 0, false );

			int bx = 6881 * cos( 90 + i * carouselStep );
			int by = 6881 * sin( 90 + i * carouselStep );

			addEntity( i + 10 + carouselCount,        bx,        by,        25 * 65536,                100,    3, 0, true );
		}

		addEntity( carouselSelectorId, 0, 0, 80 * 65536, 200, 2, 0, false );

		for ( int i = 0; i < carouselCount; i++ )
			addJoint( i,
					  i + 10,
					  i + 10 + carouselCount,
					  4,
					  60 * 65536,
					  65000,
					  true,
					  true );

		setCamera( posX[ carouselSelectorId ], posY[ carouselSelectorId ] + 100 * 65536, 0 );

		carouselState = 0;
		gameStartTime = now();
	}

	// once faded out, returns the selected index, else -1
	public static final int updateCarousel()
	{
		// start fade out on confirm
		if ( carouselState == 1 && pickVisibleSlot( 2,    -1,    true ) == 2 )
		{
			// States: 0 fading in, 1 waiting for confirm, 2 fading out, 3 finished. Confirm is
			// only read in state 1.
			carouselState++;
			// Brightness then runs from 500/20 = 25 down to 0 over 500 units of now(). The fade-in
			// reaches 100 after 500 units.
			gameStartTime = now() + 500;
		}

		// Keys turn 4 degrees per frame. Released, the angle creeps 2 per frame toward the nearest
		// multiple of carouselStep.
		if ( isKeyDown( 8 ) ) carouselAngle += 4;
		else if ( isKeyDown( 16 ) ) carouselAngle -= 4;
		else                                                // go back to center
		{
			int t;
			if ( ( t = carouselAngle % carouselStep ) > carouselHalfStep ) carouselAngle += 2;
			else if ( t > 0 ) carouselAngle -= 2;
		}

		if ( carouselAngle >= 360 ) carouselAngle -= 360;
		if ( carouselAngle < 0 ) carouselAngle += 360;

		for ( int i = 0; i < carouselCount; i++ )
		{
			int x = 5242 * cos( carouselAngle + 90 + i * carouselStep );
			int y = 5242 * sin( carouselAngle + 90 + i * carouselStep );

			// Anchors are placed directly each frame before updateAll.
			posX[ i + 10 ] = x;
			posY[ i + 10 ] = y;
		}

		updateAll();

		// fading in
		if ( carouselState == 0 ) brightness = (int) ( ( now() - gameStartTime ) / 5 );
		// fading out
		if ( carouselState == 2 ) brightness = (int) ( ( gameStartTime - now() ) / 20 );

		// fade out completed
		if ( brightness < 0 ) { brightness = 0; carouselState++; }
		// fade in completed
		if ( brightness > 100 ) { brightness = 100; carouselState++; }

		setColorPacked( 0x00dddddd );
		fillRect( 0, 0, 128, 160 ); // backdrop

		drawRingAt( posX[ carouselSelectorId ],      posY[ carouselSelectorId ],      bodySize[ carouselSelectorId ],      0x00aaaaaa );
		// A second circle at half size in the backdrop colour leaves a ring band.
		drawRingAt( posX[ carouselSelectorId ],      posY[ carouselSelectorId ],      bodySize[ carouselSelectorId ] / 2,      0x00dddddd );

		setColorPacked( 0x00000000 );
		for ( int i = 10; i < 10 + carouselCount; i++ )     drawLineBetween( posX[ i ],      posY[ i ],      posX[ i + carouselCount ],      posY[ i + carouselCount ] );

		for ( int i = 0; i < carouselCount; i++ )
		{
			fillCircle( posX[ i + 10 + carouselCount ],      posY[ i + 10 + carouselCount ],      bodySize[ i + 10 + carouselCount ] );
			// Images are hidden until brightness passes 20.
			if ( brightness > 20 ) drawImageAt( carouselImages[ i ],      posX[ i + 10 + carouselCount ],      posY[ i + 10 + carouselCount ] );
		}

		setColorPacked( 0x00888888 );
		for ( int i = 0; i < 5; i++ )
			fillCircle( 3932 * cos( carouselAngle + 90 - 36 + i * 72 ),      3932 * sin( carouselAngle + 90 - 36 + i * 72 ),      5 * 65536 );

		if ( brightness > 50 )
		{
			arrowPhase = arrowPhase + 12; if ( arrowPhase > 179 ) arrowPhase -= 180;
			// arrowPhase stays in 0..168, so sin is non-negative and pulsate is 1..7.
			int pulsate = 1 + 6 * sinTable[ arrowPhase ] / 1000;
			drawImage( arrowImages[ 0 ],                                    pulsate,       106 - arrowImages[ 0 ].getHeight() / 2,       0 );
			drawImage( arrowImages[ 1 ],           128 - pulsate - arrowImages[ 1 ].getWidth(),     106 - arrowImages[ 1 ].getHeight() / 2,               0 );
		}

		resetState2();

		if ( carouselState == 3 )
		{
			// Maps the angle back to an image index, rounding up past half a step. For example,
			// with 5 images and start 0, angle 0 gives 360/72 = 5, which wraps to 0. Angle 72
			// gives 4.
			int offset = ( 360 - carouselAngle ) / carouselStep + carouselOffset;

			if ( carouselAngle % carouselStep > carouselHalfStep ) offset++;
			if ( offset >= carouselCount ) offset -= carouselCount;
			if ( offset < 0 ) offset += carouselCount;
			return offset;
		}

		return -1;
	}
}
