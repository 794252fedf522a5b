import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	/** Static instance reference to the single GameCanvas object */
	public static GameCanvas instance;
	public static int frameCount = 0;
	public static int frameDelay = 0;
	public static int frameStep = 0;
	public static boolean soundMuted;
	private static long startTime;
	private static boolean[] stateFlags;
	public static int status;
	public static int tick = 0;
	public static int step;
	public static int[] values;
	private static long lastTime;
	public static String messageText;
	public static Image buttonPressedImage = null;
	public static int bulletCount;
	public static int bulletLimit;
	public static int hitCount;
	public static int missCount;
	public static int ammo2;
	public static int cursorFrame;
	public static int cursorSpeed;
	public static int fuel=200;
	public static int bombCount;
	public static int facing=1;
	public static int minY = -1000;
	public static int bonus=0;
	public static int activeIndex;
	public static int coinCount=0;
	public static int activeShip=-1;
	public static int keyIndex=-1;
	public static int[] jointTo;
	public static int[] jointType;
	public static int[] jointParam;
	public static int[] jointStrength;
	public static boolean[] jointEnabled;
	public static int particleCount;
	public static int pageCount;
	public static int[] questRewards;
	public static int[] posX;
	public static int[] posY;
	public static int[] bodySize;
	public static int[] prevX;
	public static int[] prevY;
	public static int[] bodyFlags;
	public static int[] bodyMass;
	public static boolean[] bodyMovable;
	public static int[] hudFrame;
	public static int[] musicDurations;
	public static int[] musicVolumes;
	public static int[] musicPans;
	public static int[] bonusTable;
	public static int[] bonusAmount;
	public static int[] bonusTimer2;
   
	public static int gameState = 0;
	public static int selectedIndex = 0;
	public static int worldWidth;
	public static int screenWidth;
	public static int gravityStrength;
	public static int friction;
	public static boolean inputLocked=false;
	public static boolean gameOver2=false;
	public static int alphaMode=0;
	public static int bgColorB=0;
	public static int fontSize = 16;
	public static int fontLineHeight = 33;
	public static int activeLevel=-1;
	public static int menuCursor=0;
	public static int pauseTicks=0;
	public static int savedSceneB=0;
	public static int savedSceneC=0;
	public static boolean boostSaved=false;
	public static boolean resetSaved=false;
	public static int currentScene=-1;
	public static Image[] bgImages;
	public static int[][] hudPositions;
	public static int[][] hudSizes;
	public static int hudAlpha;
	public static int camMinA;
	public static int camMaxA;
	public static int camMinB;
	public static int bannerCount;
	public static boolean flatBg=true;
	public static boolean[] bgFlatTable={true,true,true,true,false};
	public static int[] menuOrder={2,1,1,2,0};
	public static int[] menuIndex={0,1,2,3,4};
	/**
	*	Camera position: camX/camY in pixels, cameraX/cameraY in fixed point
	*	(Highest bit = sign,next 15 = integer,lowest 16 = fractional)
	*/
	public static int camX;
	public static int camY;
	public static int cameraX;
	public static int cameraY;
	public static int cameraAngle;
	public static int savedCamX;
	public static int savedCamY;
	public static int savedCameraX;
	public static int savedCameraY;
	public static int savedCameraAngle;
	/** Text panel: 1 while shown */
	public static int dashCount;
	public static int dashSpeaker;
	public static int dashSpeed;
	public static int dashCooldown;
	public static long dashStartTime; 
	public static int dashTime;
	public static String dashLabel;
	public static boolean dashReady;
	public static Image[][] dashImages;    /* first index person, second index frames */
	public static int lastItemIndex = -2;
	public static int cooldown = 0;
	public static boolean bossCleared = false;
	public static boolean pickupGlow = false;
	public static int groundY = 70;
	public static int currentTime = 0;
	public static int hitIndex = -1;
	public static int ceilingY = 72;
	/* key sequences checked on key release */
	public static int[] comboKeys={8,16,8,16,2};
	public static int[] fireKeys={64,16,64,8,64,2};
	public static int comboIndex=0;
	public static int fireIndex=0;
	public static boolean godMode = false;
	public static boolean allowInput = true;
	public static int brightness = 100;
	public static boolean creditsDone = false;

   /* swaps the current world state with the saved one */
   public static final void setMode(int mode)
   {
      // Returning early keeps a repeated call from swapping the state back. Each swap is its own
      // inverse, so switching to the other mode restores the saved world.
      if(mode==activeLevel) return;
      activeLevel=mode;
      int oldWidth=worldWidth; worldWidth=menuCursor; menuCursor=oldWidth;
      int oldHeight=screenWidth; screenWidth=pauseTicks; pauseTicks=oldHeight;
      int oldGravity=gravityStrength; gravityStrength=savedSceneB; savedSceneB=oldGravity;
      int oldFriction=friction; friction=savedSceneC; savedSceneC=oldFriction;
      boolean oldLocked=inputLocked; inputLocked=boostSaved; boostSaved=oldLocked;
      boolean oldGameOver=gameOver2; gameOver2=resetSaved; resetSaved=oldGameOver;
      swapEntityBuffers();
      swapBuffers();
      swapJointBuffers();
      swapCamera();
      swapState();
   }
   public static final void loadSounds()
   {
      initSlots(8);
      loadSound(2,"ship",1,13962);
      loadSound(7,"ingame0",1,10987);
      loadSound(3,"ingame1",1,21882);
      loadSound(4,"ingame2",1,13885);
      loadSound(5,"ingame3",1,21561);
      loadSound(6,"ingame4",1,14583);
      loadSound(0,"jingle_flyIn",1,980);
      loadSound(1,"jingle_complete",1,815);
   }
	   public static final void setScene(int scene)
	   {
	      // Re-selecting the current scene only restarts it if it stopped. -1 always falls through
	      // and stops everything.
	      if(scene==currentScene&&scene!=-1) {if(scene<0) return; if(!isPlaying(currentScene,-1)) requestPlay(currentScene,-1);return;}
	      // All players are stopped before currentScene changes.
	      markAllStop();
	      updatePlayers();
	      currentScene=scene;
	      if(currentScene>=0) requestPlay(currentScene,-1);
	   }
   public static final void resumeScene()
   {
      if(currentScene>=0&&!soundMuted&&!isPlaying(currentScene,-1)) requestPlay(currentScene,-1);
   }
   public static final void startStateScene()
   {
      switch(selectedIndex)
      {
        /* slots 0 and 1 hold the jingles */
         case 0: setScene(7); break;
         case 1: setScene(3); break;
         case 2: setScene(4); break;
         case 3: setScene(5); break;
         case 4: setScene(6); break;
      }
   }
   public static final void startJingleA()
   {
      setScene(-1);
      requestPlay(0,1);
   }
   public static final void startJingleB()
   {
      setScene(-1);
      requestPlay(1,1);
   }
   public static final void setSelection(int state,int index)
   {
      int found=0;
	  for(int k=0;k<menuIndex.length;k++) if(menuIndex[k]==index) found=1;
      if(found==0)
      {
		// An unknown index falls back to menuIndex[bgColorB % 5]. The state is replaced from
		// menuOrder only when a positive state was asked for.
		index=menuIndex[bgColorB%menuIndex.length];
		if(state>0) state=menuOrder[index];
      }
      gameState=state;
      selectedIndex=index;
   }
   public static final void loadBackground(int index)
	   {
	      bgImages=new Image[5];
	      for(int k=0;k<5;k++) bgImages[k]=loadImageByName("bg_"+index+"_"+k+".pim","bg_"+index+"_"+k+".ppl");
	      flatBg=bgFlatTable[index];
	      hudPositions=animSequences[index];
	      hudSizes=animTimings[index];
	      int backHeight=layerHeight(hudPositions);
	      // The front layer's first row is drawn upward from startY, so its height is left out
	      // here.
	      int frontHeight=layerHeight(hudSizes)-bgImages[hudSizes[0][0]].getHeight();
	      // The back layer scrolls from 0 up to the point where its bottom meets the top of the
	      // front layer. backHeight 200 and frontHeight 40 give camMaxA = -(200-120) = -80 and
	      // bannerCount = 120.
	      camMinA=0; camMaxA=-(backHeight-(160-frontHeight)); camMinB=backHeight; bannerCount=(160-frontHeight);
	      hudAlpha=index;
	   }
	   public static final void unloadBackground()
	   {
	      // -100 matches no selection index, so the next drawBackground reloads.
	      hudAlpha=-100;
	      bgImages=null;
	   }
	   public static final void drawBackground()
	   {
	      if(alphaMode>=0)
	      {
	         // hudAlpha holds the index whose tiles are loaded; a new selection forces a reload.
	         if(bgImages==null||selectedIndex!=hudAlpha) loadBackground(selectedIndex);
	         if(!flatBg)
	         {
	           int y = camMinA+(camMaxA-camMinA)*(cameraY>>16)/(screenWidth>>16);
			   // Maps camera x from 0..worldWidth onto 0..(layerWidth-128), so the layer's right
			   // edge reaches the screen edge at the world's end.
			   int x = -(layerWidth(hudPositions)-128)*(cameraX>>16)/(worldWidth>>16);
			   drawLayer(hudPositions,x,y,false);
	         }
	         else
			 {
	           /* back layer and front layer scroll at their own rates */
			   int B_y = camMinA+(camMaxA-camMinA)*(cameraY>>16)/(screenWidth>>16);
			   int B_x = -(layerWidth(hudPositions)-128)*(cameraX>>16)/(worldWidth>>16);
			   drawLayer(hudPositions,B_x,B_y,false);
	
			   int C_y = camMinB+(bannerCount-camMinB)*(cameraY>>16)/(screenWidth>>16);
	           int C_x = -(layerWidth(hudSizes)-128)*(cameraX>>16)/(worldWidth>>16);
	           drawLayer(hudSizes,C_x,C_y,true);
	         }
	      }
	      else
	      {
	         setColorPacked(0xdcd86d);
	         fillRect(0,0,128,160);
	         setColorPacked(0x000000);
	         // With alphaMode negative, a 40 px grid replaces the background images.
	         for(int i=0;i<160;i+=40) drawLine(0,i,128,i);
	         for(int i=0;i<128;i+=40) drawLine(i,0,i,160);
	      }
	   }
   /* flat: the first row is drawn upward from startY */
   public static final void drawLayer(int[][] layer, int startX,int startY,boolean flat)
   {
	   int row=0;
	   if(flat)
	   {
			int px=startX;
			for(int col=0;col<layer[0].length;col++)
			{
				Image image=bgImages[layer[0][col]];
				if(px<128&&px>-image.getWidth()&&startY>0&&startY<160+image.getHeight()) drawImage(image,px,startY-image.getHeight(),0);
				px += image.getWidth();
			}
			row++;
	   }
	   for(;row<layer.length;row++)
	   {
	        int px=startX;
			Image image=null;
			for(int col=0;col<layer[row].length;col++)
			{
				image=bgImages[layer[row][col]];
				if(px<128&&px>-image.getWidth()&&startY<160&&startY>-image.getHeight()) drawImage(image,px,startY,0);
				px+=image.getWidth();
			}
			// Rows advance by the height of their last tile, so tiles in one row are expected to
			// share a height.
			startY += image.getHeight();
	   }
   }
   public static final int layerWidth(int[][] layer)
   {
      int total=0;
	  // Width is taken from the first row only and height from the first column only.
	  for(int k=0;k<layer[0].length;k++) total += bgImages[layer[0][k]].getWidth();
	  return total;
   }
   public static final int layerHeight(int[][] layer)
   {
      int total=0;
      for(int k=0;k<layer.length;k++) total += bgImages[layer[k][0]].getHeight();
      return total;
   }
   public static final void setCamera(int x,int y,int angle)
   {
      if(activeLevel==0) 
      {
    	  // In level 0 the camera height is pinned to screenWidth/2 and only x follows the target.
    	  y=screenWidth/2;
    	  // 5734400 is 87.5 px in 16.16, kept clear of both world edges. 1966080 below is 30 px
    	  // and 7176192 is 109.5 px.
    	  if(x<5734400) x=5734400;
    	  if(x>worldWidth-5734400) x=worldWidth-5734400;
      }
      cameraX=x;
      cameraY=y;
      camX=x>>16;
      camY=y>>16;
      cameraAngle=angle;
      while(cameraAngle>359) cameraAngle-=360;
      while(cameraAngle<0) cameraAngle+=360;
      ceilingY=72;
   }
   public static final boolean moveCamera(int x1,int y1,int z1)
   {
      return moveCameraClamped(x1,y1,z1,1966080);
   }
   /** Eases the camera toward (x1,y1), at most maxStep per axis; returns true once within 10 pixels. */
   public static final boolean moveCameraClamped(int x1,int y1,int z1,int maxStep)
   {
      if(activeLevel==0) y1=screenWidth/2;
      else if(y1>screenWidth-7176192) y1=screenWidth-7176192;
      if(x1<5734400) x1=5734400;
      if(x1>worldWidth-5734400) x1=worldWidth-5734400;
      x1-=cameraX; y1-=cameraY;
      if(x1>maxStep) x1=maxStep;
      if(x1<-maxStep) x1=-maxStep;
      if(y1>maxStep) y1=maxStep;
      if(y1<-maxStep) y1=-maxStep;
      // The target angle comes from the clamped horizontal offset, one degree per 2 pixels.
      z1=x1>>17;
      while(z1>359) z1-=360;
      while(z1<0) z1+=360;
      // Both angles on the same side of 180 ease directly. Otherwise both are moved into -180..180
      // so the turn takes the short way: z1=350 and angle 10 become -10 and 10, giving 10 +
      // (-20)/5 = 6.
      if((z1<180&&cameraAngle<180)||(z1>180&&cameraAngle>180)) cameraAngle+=(z1-cameraAngle)/5;
      else
      {
         if(z1>180) z1-=360;
         if(cameraAngle>180) cameraAngle-=360;
         cameraAngle+=(z1-cameraAngle)/5;
      }
      while(cameraAngle>359) cameraAngle-=360;
      while(cameraAngle<0) cameraAngle+=360;
      if(activeLevel!=0)
      {
         int speedX=posX[0]-prevX[0];
         if(speedX<0) speedX=-speedX;
         int targetZoom=82-((speedX>>8)*45*72)/204800;
         if(targetZoom<36) targetZoom=36;
         int zoomStep=(targetZoom-ceilingY)/10;
         if(zoomStep>10||zoomStep<10)
         {
            ceilingY+=(targetZoom-ceilingY)/10;
         }
         else if(zoomStep>0) ceilingY+=1;
         else if(zoomStep<0) ceilingY-=1;
			ceilingY=72;
      }
      else {ceilingY=72; cameraAngle=0;}
      // Within 10 px (655360) on both axes the camera is left where it is and true is returned, so
      // no final step is taken that frame.
      if(x1<655360&&x1>-655360&&y1<655360&&y1>-655360) return true;
      // Moves a fifth of the clamped offset each call, so at most maxStep/5 per frame.
      cameraX+=x1/5;
      cameraY+=y1/5;
      camX=cameraX>>16;
      camY=cameraY>>16;
      return false;
   }
   public static final int toScreenX(int x,int y)
   {
      // Scales the offset by 0.72 and adds 64<<16 to centre it on the 128 px width. toScreenY adds
      // 80<<16 for the 160 px height.
      return(x-cameraX)/100*72+4194304>>16;
   }
   public static final int toScreenY(int x,int y)
   {
      return(y-cameraY)/100*72+5242880>>16;
   }
   public static final void swapCamera()
   {
      int oldCamX=camX; camX=savedCamX; savedCamX=oldCamX;
      int oldCamY=camY; camY=savedCamY; savedCamY=oldCamY;
      int oldCameraX=cameraX; cameraX=savedCameraX; savedCameraX=oldCameraX;
      int oldCameraY=cameraY; cameraY=savedCameraY; savedCameraY=oldCameraY;
      int oldAngle=cameraAngle; cameraAngle=savedCameraAngle; savedCameraAngle=oldAngle;
   }
   public static final void loadWizImages()
   {
      if(dashImages==null)
      {
         dashImages=new Image[5][];
         dashImages[0]=new Image[2];
         for(int k=0;k<2;k++) dashImages[0][k]=loadImageByName("wiz"+k+".pim","wiz"+k+".ppl");
         dashImages[1]=new Image[2];
         for(int k=0;k<2;k++) dashImages[1][k]=loadImageByName("waz"+k+".pim","waz"+k+".ppl");
         dashImages[2]=new Image[2];
         for(int k=0;k<2;k++) dashImages[2][k]=loadImageByName("purple"+k+".pim","purple"+k+".ppl");
         dashImages[3]=new Image[2];
         for(int k=0;k<2;k++) dashImages[3][k]=loadImageByName("hal"+k+".pim","hal"+k+".ppl");
         clearText();
      }
   }
   public static final void unloadWizImages()
   {
      dashImages=null;
   }
	   public static final void clearText()
	   {
	      dashCount=0;
	   }
	   public static final void showText(String text,int speaker)
	   {
	      // Taken before dashSpeed is overwritten, so it measures the panel that is currently
	      // shown.
	      int y=12+dashSpeed*13;                            /* old panel height */
	      dashSpeaker=speaker;
	      dashSpeed=countTextLines(text);
	      dashLabel=text;
	      dashStartTime=now();
	      // Backdates the start so the opening animation continues from the old panel's height.
	      // Going from 2 lines (38 px) to 3 (51 px) gives 400*38/51 = 298 ms, so the new panel
	      // starts at about 298/400*51 = 38 px.
	      if(dashCount==1) {int np=12+dashSpeed*13; dashStartTime-=(long) (400*y/np);}
	      dashCount=1;
	      dashCooldown=0;
	      dashTime=0;
	      dashReady=false;
	   }
	   public static final void updateText()
		{
			if(dashCount!=1) return;
			long time=now();
			int elapsed=(int)(time-dashStartTime);
			int height = 12+dashSpeed*13;
			/* panel opens over the first 400 ms */
			if(dashTime==0&&elapsed<400) height = height*elapsed/400;
			setColor(0xffffff);
			fillRect(0,0,128,height);
			setColor(0xece9d8);
			drawLine(0,height,128,height);
			setColor(0xaca899);
			drawLine(0,height+1,128,height+1);
			setColor(0x000000);
			drawLine(0,height+2,128,height+2);
			if(dashTime==0&&elapsed<400) return;
			// dashImages must already be loaded. Slot 4 is never filled, so speaker 4 gets text at
			// x 14 with no portrait.
			if(dashImages[dashSpeaker]!=null)
			{
				// dashCooldown counts revealed words, so the speaker image alternates frames word
				// by word.
				Image image=dashImages[dashSpeaker][dashCooldown%dashImages[dashSpeaker].length];
				int x=(21-image.getWidth())/2;
				int space;
				// Speaker 0 is drawn on the left with text after 21 px; the others are drawn on
				// the right with text from 8 px.
				if(dashSpeaker==0)
				{
					drawImage(image,0+x,6+(dashSpeed*13-image.getHeight())/2,0);
					space=21;
				}
				else
				{
					drawImage(image,107+x,6+(dashSpeed*15-image.getHeight())/2,0);
					space=8;
				}
				drawWrappedText(space,6,99,dashSpeed*13,dashLabel,1,0,dashTime,false);
			}
			else drawWrappedText(14,6,99,dashSpeed*13,dashLabel,1,0,dashTime,false);
			/* reveal one more word every 150 ms */
			if(time>dashStartTime)
			{
				dashStartTime=time+150;
				dashTime++;
				char char1=' ';
				while(dashTime<dashLabel.length()&&(char1=dashLabel.charAt(dashTime))!=' '&&char1!='.') dashTime++;
				if(dashTime>=dashLabel.length()) dashReady=true;
				else dashCooldown++;
			}
		}
   public static final int countTextLines(String text)
	{
		return wrapText(99,text,1).length;
	}
   public static final String[] splitText(String text, int lineWidth)
   {
      int[] breaks=wrapText(99,text,lineWidth);
      String[] parts=new String[breaks.length];
      for(int i=0;i<breaks.length;i++)
      {
        // breaks holds start offsets; the last part runs to the end of the text.
        if(i==breaks.length-1) parts[i]=text.substring(breaks[i]);
        else parts[i]=text.substring(breaks[i],breaks[i+1]);
      }
      return parts;
   }
   public static final void updateGame()
   {
	   if(hitIndex>-1)
	   {
		   // A pending script takes the whole frame.
		   playIngameScript(hitIndex);
		   hitIndex=-1;
		   return;
	   }
	   // -2 means no load is pending; -1 and up name the level to load.
	   if(lastItemIndex>=-1)
	   {
		   loadLevel(lastItemIndex);
		   lastItemIndex=-2;
		   if(alphaMode<0) cooldown=120;
		   // The first load plays the respawn script and ends the frame; later loads carry on.
		   if(!pickupGlow)
		   {
			   if(alphaMode>=0) playScript("respawn.bms",posX[0],posY[0]);
			   pickupGlow=true;
			   allowInput=true;
			   return;
		   }
		   allowInput=true;
	   }
	   if(cooldown>=50)
	   {
		   updateGame2();
		   currentTime++;
	   }
	   if(bombCount<1)
	   {
		   // The first frame of the 70-frame countdown sets the bodies and joints up once. When
		   // the countdown reaches 0, the level is reloaded.
		   if(groundY==70)
			   {
						   allowInput=false;
						   bodySize[0]=2<<16;
						   bodySize[2]=1<<16;
						   bodySize[3]=1<<16;
						   bodySize[4]=1<<16;
					
						   bodyFlags[2]=1;
						   posX[2]=posX[0]; posY[2]=posY[0]+10*65536;
						   for(int i=0;i<2;i++)
							   for(int j=0;j<2;j++)
					{
								   jointType[8+2*i+j]=3; jointStrength[8+2*i+j]=500; jointParam[8+2*i+j]=40*65536;
					}
							   if(activeShip>=0)
					{
								   jointEnabled[16]=false;
								   bodyFlags[jointTo[16]]=activeShip; activeShip=-1; keyIndex=jointTo[16];
					}
		   }
				   moveCameraClamped(posX[0]+10*(posX[0]-prevX[0]),posY[0]+10*(posY[0]-prevY[0]),0,20*65536);   /* lead by ~10 steps */
				   fuel-=3;
				   // Fuel is floored at 0.
				   if(fuel<0) fuel=0;
				   groundY--;
				   if(groundY<=0) {lastItemIndex=alphaMode;}
		   }
	   int choice=-1;
	   if(cooldown<100) choice=pickSlot(-1,3);
	   else if(alphaMode==-1) choice=pickSlot(-1,4);
	   else if(bombCount>0) choice=pickSlot(-1,0);
	   if(choice==4) bossCleared=true;
	   if(choice==3) cooldown=120;
	   if(choice==0)
	   {
			   pickSlot(-1,-1);
			   creditsDone=true;
		   brightness=100;
		   setMode(0);
		   requestScene(2,0);
					   return;
		   }
					   if(allowInput&&cooldown>=100) {handleInput(); moveCameraClamped(posX[0]+10*(posX[0]-prevX[0]),posY[0]+10*(posY[0]-prevY[0]),0,50*65536);}
					   if(bodyMovable[activeIndex])
		   {
				   if(currentTime>(minY+100)) setCamera(posX[activeIndex],posY[activeIndex],0);
				   if(bonus==0&&currentTime>(minY+130)) bonus=5;
		   }
			   if(bonus>0)
		   {
			   setCamera(posX[activeIndex],posY[activeIndex],0);
				 bonus--;
			   bodyMass[activeIndex]=0;
					   // Grows the body 15 px per frame for 5 frames, then disables it and moves
					   // it to -200 px.
					   if(bonus>0) bodySize[activeIndex]+=15*65536;
					   else {bodyMovable[activeIndex]=false; posX[activeIndex]=-200*65536;}
		   }
		   renderWorld(true);
		   if(cooldown<100)
				   {
					   int offsetY;
					   if(cooldown<80)
					   {
						   // The rocket drops from -51 to 0 over cooldown 0..50 and stays at 0
						   // until 80. From 80 to 100 it rises back to -51, x jittering by ±2.
						   offsetY=-51+(cooldown)*51/50;
					   }
					   else
					   {
						   offsetY=-51+(100-cooldown)*51/20;
					   }
					   if(offsetY>0) offsetY=0;
					   if(cooldown<80) drawRocket(14,offsetY,-1);
					   else drawRocket(nextRandomHigh()%5-2+64-50,offsetY,cooldown);
					   drawText(4,146,messageText,0);
					   cooldown++;
					   if(cooldown>=100) unloadRocket();
				   }
		   resetState2();
	   }
   public static final void handleInput()
   {
	   if((isKeyJustPressed(0x1a0)||(isKeyJustPressed(1)&&!isKeyDown(0x800)))&&(inputLocked||activeShip>=0))
			{if(activeShip>=0) releaseJoint(); if(inputLocked) coinCount=3;}
		   if(isKeyDown(0x110))
		   {
			   facing=1;
			   if(activeShip>=0&&!inputLocked)
			   {
				   if(posX[0]>=prevX[0])
				   {
					   // 81920 is 1.25 px in 16.16. With a ship attached, a push applies only when
					   // not already moving the other way, doubled while slower than 1 px per
					   // frame.
					   if(posX[0]-prevX[0]<65536) posX[0]+=2*81920;
					   else posX[0]+=81920;
				   }
			   }
			   else {posX[0]+=81920;
						   if(inputLocked) cursorSpeed+=3;}
		   }
		   if(isKeyDown(0x88))
		   {
			   facing=-1;
			   if(activeShip>=0&&!inputLocked)
			   {
				   if(posX[0]<=prevX[0])
				   {
					   if(prevX[0]-posX[0]<65536) posX[0]-=2*81920;
					   else posX[0]-=81920;
				   }
			   }
			   else {posX[0]-=81920;
						   if(inputLocked) cursorSpeed-=3;}
		   }
		   if(isKeyJustReleased(-1))
		   {
			   // Any released key that is not the next expected one resets the sequence to its
			   // start without being checked against the first entry.
			   if(isKeyJustReleased(comboKeys[comboIndex]))
			   {
				   comboIndex=comboIndex+1;
				   if(comboIndex>=comboKeys.length) {gameOver2=true; comboIndex=0;}
			   }
			   else comboIndex=0;
		   if(isKeyJustReleased(fireKeys[fireIndex]))
			   {
				   fireIndex=fireIndex+1;
				   if(fireIndex>=fireKeys.length)
		   {
					   godMode=!godMode;
					   {posY[0]-=8*65536; posX[3]-=8*65536; posX[4]+=8*65536;}
					   fireIndex=0;
		   }
			   }
			   else fireIndex=0;
		   }
   }
}
