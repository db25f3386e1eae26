package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends
		Canvas implements Runnable {

	private static final int EVENT_CPU = 1;
	private static final int EVENT_KEYPRESS = 2;
	private static final int EVENT_MENU = 3;
	
	private static int[] stageData = new int[2];


	private static int[] overrides = null;
	
	// animation data
	private static int spriteCount; // number of sprites
	private static Sprite[] sprites; // sprite instances
	private static byte[] spriteX;
	private static byte[] spriteY;
	private static byte[] spriteAnim; // anchor values
	private static int[] spriteFrame; // current frame
	private static int[] spriteTick; // delay tick (used with delays)

	// sound data
	private static int soundCount; // number of music/sound entries
	private static String[] soundNames; // sound names
	private static Player[] players; // players for music/sound
	private static String[] soundTypes;// MIME types for music/sound

	// text display data
	private static int textCount; // number of text labels
	private static String[] texts; // text strings
	private static byte[] textX; // X position
	private static byte[] textY; // Y position
	private static int[] textColors; // color (RGB)
	private static byte[] textAnchors; // anchor values

	// key handling/menu data
	private static int keyCount; // number of key entries
	private static int[] keyCodes; // keycode values
	private static int[] keyResults; // result values 
	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,Font.SIZE_SMALL);
	private static int payIndex=0;
	private static GameFlags menu;
	private static Canvas pendingCanvas=null;

	private static String stageKey;
	
	private String recordName="PAY";

	private static int[] keyBuffer = new int[16]; // input key buffer used for Key commands
	private static int keyReadIndex = 0; // player keypad code FIFO
	private static int keyWriteIndex = 0; // queue
	private static GameScreen instance;

	/** running flag */
	private boolean running = true;
	
	public boolean paused=false;

	/** timing variables */
	private long lastTime = 0; // last frame time
	private long now = 0; // current frame time

	private boolean sizeInitialized = false;

	
	// current stage name
	private static String stageName;

	public static int moreGame=0;
	private static String exitUrl=null;
	
	private static Hashtable cache=null;
	
	private static void clearSprites() {
		int i;
		try {
			for (i=0; i < spriteCount; ++i) {
				sprites[i]=null;
			}
			spriteCount = 0;
			sprites = null;
			spriteX = null;
			spriteY = null;
			spriteAnim = null;
		} catch (Exception e) {};
	}

	private static void updateSprites() {
		for (int i = 0; i < spriteCount; i++) {
			int frameDelay = sprites[i].getFrameDelay(0, spriteFrame[i]);
			spriteTick[i]++;
			// The delay is counted in calls to this method, which is about one per 100 ms frame. A
			// delay of 0 or 1 advances every call.
			if (spriteTick[i] >= frameDelay) {
				spriteTick[i] = 0;
				spriteFrame[i]++;
				// The frame wraps to 0 after the last one, so animations loop.
				if (spriteFrame[i] >= sprites[i].getFrameCount(0)) {
					spriteFrame[i] = 0;
				}
			}
		}
	}

	private static void loadSounds(String stageName) {
		if ((soundCount = JYWrapper.script.getInt(stageName,"SC")) > 0) {
			soundNames = new String[soundCount];
			players = new Player[soundCount];
			soundTypes = new String[soundCount];
			for (int i = 0; i < soundCount; i++) {
				soundNames[i] = JYWrapper.script.getString(stageName,"SND" + i);
			}
		}

		startSounds();
	}

	/** creates and starts a player for every sound entry */
	private static void startSounds() {
		for (int i = 0; i < soundCount; i++) {
			players[i] = createPlayer(soundNames[i],soundTypes[i], 60);
		}
	}

	/** MIDI/Wav音频文件输入 */	
	private static Player createPlayer(String srcFileName, String fileType, int volume) {
			// Returns null without reading the file, so callers and leaveStage must allow null
			// players.
			if(!JYWrapper.soundEnabled)//判断声音是否被关了
				return null;
			try {
				InputStream is = srcFileName.getClass().getResourceAsStream("/" + srcFileName);
				ByteArrayOutputStream all = new ByteArrayOutputStream();
				byte[] tmp = new byte[1000];
				for (int n; (n = is.read(tmp)) > 0; )
					all.write(tmp, 0, n);
				is.close();
				tmp = all.toByteArray();
				// The first four bytes are the format signature, so a file shorter than 4 bytes
				// throws and null is returned.
				StringBuffer head=new StringBuffer(); 
				head.append((char)tmp[0]);
				head.append((char)tmp[1]);
				head.append((char)tmp[2]);
				head.append((char)tmp[3]);
				String head2 = head.toString();
				// The file header takes precedence over the given type: "MThd" means MIDI and
				// "RIFF" means WAV. Any other header keeps fileType.
				if(head2.equals("MThd"))
					fileType = "audio/midi";
				else if (head2.equals("RIFF"))
					fileType = "audio/x-wav";
				ByteArrayInputStream ms = new ByteArrayInputStream(tmp);
				Player p = Manager.createPlayer(ms, fileType);
				p.realize();
				//设置音量
				VolumeControl vc = (VolumeControl)p.getControl("VolumeControl");   
				if( vc != null )
					vc.setLevel(60); 		
				p.prefetch();
				p.start();
				ms.close();
				return p;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
	}

	private static void loadKeys(String stageName) {
		if ((keyCount = JYWrapper.script.getInt(stageName,"KC")) > 0) {
			keyCodes = new int[keyCount];
			keyResults = new int[keyCount];
			for (int i = 0; i < keyCount; i++) {
				keyCodes[i] = JYWrapper.script.getInt(stageName,"K" + i);
				keyResults[i] = JYWrapper.script.getInt(stageName,"R" + i);
			}
		}
	}

	private static void clearKeys() {
		keyCount = 0;
		keyCodes = null;
		keyResults = null;
	}

	/**
	 * The first matching key wins. Results should be 0 or more, since -1 means no mapping.
	 */
	private static int findKeyResult(int keyCode) {
		for (int i = 0; i < keyCount; i++) {
			if (keyCodes[i] == keyCode) {
				return keyResults[i];
			}
		}
		return -1;//if not found, return -1
	}

	private static void loadTexts(String stageName) {
		if ((textCount = JYWrapper.script.getInt(stageName,"PC")) > 0) {
			texts = new String[textCount];
			textX = new byte[textCount];
			textY = new byte[textCount];
			textAnchors = new byte[textCount];
			textColors = new int[textCount];
			for (int i = 0; i < textCount; i++) {
				texts[i] = JYWrapper.script.getString(stageName,"P" + i);
				textX[i] = (byte) JYWrapper.script.getInt(stageName,"PX" + i);
				textY[i] = (byte) JYWrapper.script.getInt(stageName,"PY" + i);
				textAnchors[i] = (byte) JYWrapper.script.getInt(stageName,"A" + i);
				textColors[i] = JYWrapper.script.getInt(stageName,"C" + i);
			}

		}
	}

	private static void clearTexts() {
		textCount = 0;
		texts = null;
		textX = null;
		textY = null;
		textAnchors = null;
		textColors = null;
	}

	private static void loadKeyPage(String stageName) {
		loadKeys(stageName);

	}
	
	public static void startStage(Canvas nextCanvas,int num){
		pendingCanvas=nextCanvas;
		payIndex=0;
		// Always "PAY0", because payIndex is reset just above.
		stageKey="PAY"+payIndex;
		stageName=stageKey;
		instance.enterStage(stageName);
		Display.getDisplay(JYWrapper.midlet).setCurrent(instance);
		instance.paused=false;
		JYWrapper.midlet.onStageShown();
		pendingCanvas=null;
	}

	/*
	 * 跳转到指定名称的界面
	 * url : 退出时打开的网址，为null时保持原值
	 */
	public static void switchStage(Canvas nextCanvas,String stageName,int num,String url){
		pendingCanvas=nextCanvas;
		GameScreen.stageName=stageName;
		instance.enterStage(stageName);
		// With moreGame set to 1, running out of stages ends the application instead of returning
		// to a canvas.
		moreGame=1;

		// A null url keeps the exit URL set earlier.
		if(url != null){
			exitUrl = url;
		}
		Display.getDisplay(JYWrapper.midlet).setCurrent(instance);
		instance.paused=false;
		JYWrapper.midlet.onStageShown();
	}
	
	public static void setOverride(int index, int value) {
		if(overrides == null)
			overrides = new int[2];
		// The index must be 0 or 1, since the array holds two entries.
		overrides[index] = value;
	}

	private static void loadPurchaseData(String stageName) {
	    loadKeys(stageName);

	    JYWrapper.script.getString(stageName,"OP");
	    JYWrapper.script.getString(stageName,"ID");
	    JYWrapper.script.getInt(stageName,"PT");
	}
	
	
    /**
     * 加载购买标志
     * 读取本地购买记录，并将购买标志设置为本地存储值
     */
    private void loadPayFlag() {
    	try {
	    int[] buffer;
	    byte[] bytes = readRecord(recordName);
	    if(bytes != null){
	    	// stored as little-endian ints
	    	buffer = new int[bytes.length >> 2];
	    	int n = 0;
	    	for(int i = 0; i < bytes.length; i += 4){
	    		// Each record value is four little-endian bytes. For example, bytes 01 00 00 00
	    		// give 1, which marks the game as paid. Only the first value is checked.
	    		buffer[n] = bytes[i] & 0xff | (bytes[i + 1] & 0xff) << 8 | (bytes[i + 2] & 0xff) << 16
	    				| (bytes[i + 3] & 0xff) << 24;
	    		n++;
	    	}
	    }else{
	    	buffer = null;
	    }
	    if(buffer == null){
	    	GameFlags.isPaid = false;
	    }else if(buffer[0] == 1){
	    	GameFlags.isPaid = true;
	    }else{
	    	GameFlags.isPaid = false;
	    }
		} catch (Exception e) {
			e.printStackTrace();
		}
    	System.out.println("load m_isPay = "+GameFlags.isPaid);
    }
    
    /** returns the next key code from the input queue  从输入队列中返回下一个键码 */
	private static int pollKey() {
	    // A slot holding 0 means empty, so when the queue is empty this returns 0 and the read
	    // index stays put. A key code of 0 can therefore never be delivered.
	    int keyCode = keyBuffer[keyReadIndex];
	    if (keyBuffer[keyReadIndex] != 0) {
	        keyBuffer[keyReadIndex] = 0; // clear the current slot to mark it as consumed
	        keyReadIndex++;
	        if (keyReadIndex >= 16) keyReadIndex = 0;
	    }
	    return keyCode;
	}

	/** underlying LCDUI keypress event, queues the key code */
	protected final void keyPressed(int keyCode) {

        // If the slot is still unread, all 16 slots are full and the new key is dropped rather
        // than overwriting one that has not been read.
        if(keyBuffer[keyWriteIndex] == 0)
        {
            keyBuffer[keyWriteIndex] = keyCode;
            if(++keyWriteIndex >= 16) {
            	keyWriteIndex = 0;
            }
        }
	}
	
	public GameScreen() {
		instance = this;
		// Set full-screen mode
		setFullScreenMode(true);

		// This is read after setFullScreenMode so the size reflects full-screen mode where the
		// device has already applied it.
		JYWrapper.screenWidth = super.getWidth();
		JYWrapper.screenHeight = super.getHeight();
		// initialize key mapping
		GameCanvas.initKeyMaps();
		if(cache==null)
			cache=new Hashtable();
		
		loadPayFlag();
	}


	/** render the screen graphics */
	protected final void paint(Graphics g) {
		if(running) {

			// clear the screen

			g.setColor(0);
			g.fillRect(0, 0, JYWrapper.screenWidth, JYWrapper.screenHeight); // fill screen with black
			g.setClip(0, 0, JYWrapper.screenWidth, JYWrapper.screenHeight); // set clipping to the full screen

			// draw all active animation sprites
			for (int i = 0; i < spriteCount; i++) {
				Sprite s = sprites[i];
				// paint the sprite at its on-screen position
				int x = (JYWrapper.screenWidth*spriteX[i])/100;
				int y = (JYWrapper.screenHeight*spriteY[i])/100;
				s.draw(g, 0,spriteFrame[i], x,y,spriteAnim[i],0,0);
			}
			
			// draw all active text labels
			for (int i = 0; i < textCount; i++) {
				g.setColor(textColors[i]);
				g.setFont(font);
				g.drawString(texts[i], (JYWrapper.screenWidth*textX[i])/100,(JYWrapper.screenHeight*textY[i])/100, textAnchors[i]);
			}
		}
		// The size is read again on the first paint because it can change once full-screen mode is
		// in effect after the canvas is shown.
		if(!sizeInitialized){
			sizeInitialized=true;
			JYWrapper.screenWidth=super.getWidth();
			JYWrapper.screenHeight=super.getHeight();
		}

	}

	/** implementation of Runnable interface (main loop) */
	public final void run() {
		try{
			while (running) {
				// Handle pause
				if(paused){
					Thread.sleep(100);
					continue;
				}
				// compute frame timing
				now = System.currentTimeMillis();
				if (lastTime == 0) lastTime = now;
				int delta = (int)(now - lastTime); // milliseconds since last frame
				lastTime = now;

				// clamp maximum delta at 200ms
				if (delta > 200) delta = 200;
				// if frame executed too quickly, sleep a bit to avoid busy loop
				else if (delta < 100) Thread.sleep(100 - delta);

				// trigger repaint and flush
				repaint();
				serviceRepaints();
				
				// no stage loaded yet: move on to the first one
				if(stageName == null){
					advanceStage();
					continue;
				}
				
				switch(stageData[0]){
					case EVENT_CPU:{
						// update timer-driven objects
						stageData[1] -= delta; //duration timer object
						if (stageData[1] <= 0) {
							// standard stage timeout
							advanceStage();
						} else {
							// update sprites and frames
						   	updateSprites();
						}
						break;
					}
					case EVENT_KEYPRESS:{
						boolean flag=false;
						
						// process keypress event using key mapping
						int rawKey = pollKey();
						if (rawKey != 0) {
							int mapping = GameCanvas.getKeyMapping(rawKey); // determine mapping index for each rawKey
							int result = findKeyResult(mapping); // look up mapped result

							if (result >= 0) {
								// store new value in override array
								setOverride(0, result);
								
								// special-case handling for sound option, "More Games" and "Exit"
								if (stageName.equals("SOF")) {
									JYWrapper.soundEnabled = (result == 1);
								} else if (stageName.equals("MOREGAME")) {
									if (result == 1) moreGame=1;
									else moreGame=0;
								} else if(stageName.equals("EXIT")) {
									// In the "EXIT" stage, any result other than 1 clears exitUrl,
									// so no URL is opened when the loop ends.
									flag=(result == 1);
									if(!flag)
										exitUrl=null;
								}
								// Any result of 0 or more advances the stage, whatever the stage
								// name.
								flag=true;
							}
							// if a valid transition occurred, advance to the next stage
							if(flag)
								advanceStage();
						}
						updateSprites();
						break;
					}
					case EVENT_MENU:{
						if(menu==null)
							menu=new GameFlags(this);
						
						if(!menu.isActive()&&!menu.isFinished())
							menu.start();
						
						// update menu
						if(menu.isFinished()){
							GameFlags.release();
							
							// When a canvas is waiting, it is shown and this loop pauses instead
							// of entering the next stage.
							if(pendingCanvas!=null){
								Display.getDisplay(JYWrapper.midlet).setCurrent(pendingCanvas);
								leaveStage(stageName);
								paused=true;
							}else{
								advanceStage();
							}
						}

						int rawKey = pollKey();
						if (rawKey != 0) {
							int mapping = GameCanvas.getKeyMapping(rawKey); // determine mapping index for each rawKey
							int result = findKeyResult(mapping); // look up mapped result

							// Here a result of 0 is not stored, unlike in EVENT_KEYPRESS, which
							// accepts 0.
							if (result > 0) {
								// store new value in override array
								setOverride(0, result);
							}
						}
						break;
					}
				}
			}
			if(exitUrl!=null){
				try{
					JYWrapper.midlet.platformRequest(exitUrl);
				}catch(Exception e){
					
				}
			}
    		JYWrapper.midlet.notifyDestroyed();
    	}catch(Exception e){
			JYWrapper.midlet.destroyApp(true);
			JYWrapper.midlet.notifyDestroyed();
    	}
	}
		
	/** advances the game to the next stage and loads the necessary resources */
	private void advanceStage() {

		// determine next stage name
		System.out.println("CurrentStageName = " + stageName);
		String nextStage;
		if (stageName != null) {
			// read the "next" property; the "SOF" stage is skipped
			nextStage = JYWrapper.script.getString(stageName,"N");
			if(nextStage.equals("SOF"))
				nextStage = JYWrapper.script.getString("SOF", "N");
			// leaveStage sets stageName to null, so the new name must be assigned after this call.
			leaveStage(stageName);
			stageName = nextStage;
		} else {
			nextStage = "BEG";// default stage name
			stageName = nextStage;
		}

		// load new stage resources and initialize visuals/sounds
		enterStage(stageName);
	}

	private int enterStage(String stageName) {
		int i;
		// This is reset first so that an unknown stage matches no event case in run().
		stageData[0]=0;
		if (stageName != null && JYWrapper.script.stages.get(stageName) != null) {
			if(overrides != null)
				for(i = 0; i < 2; i++) overrides[i] = 0;

			stageData[0] = JYWrapper.script.getInt(stageName,"T");

			// parse sprite data from "AC" entries and load corresponding images
			try {
				spriteCount = JYWrapper.script.getInt(stageName,"AC");
				if (spriteCount > 0) {
					sprites = new Sprite[spriteCount];
					spriteX = new byte[spriteCount];
					spriteY = new byte[spriteCount];
					spriteAnim = new byte[spriteCount];
					spriteFrame = new int[spriteCount];
					spriteTick = new int[spriteCount];

					for (i = 0; i < spriteCount; i++) {
						sprites[i] = new Sprite();
						String fileName = JYWrapper.script.getString(stageName,"S" + i);
						try {
							InputStream is = "".getClass().getResourceAsStream("/" + fileName);
							byte[] data = new byte[80000];
							// At most 80000 bytes are read, so any larger file is cut off before
							// load().
							for (int n = 0, r; n < 80000 && (r = is.read(data, n, 80000 - n)) > 0; n += r);
							is.close();
							sprites[i].load(data, 0);
							// pre-build the frame cache when enabled in the configuration
							if (JYWrapper.script.getInt("CNF","CACH") != 0) {
								sprites[i].setLayer(0, 0, -1, -1);
								sprites[i].reset();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						spriteX[i] = (byte) JYWrapper.script.getInt(stageName,"AX" + i);
						spriteY[i] = (byte) JYWrapper.script.getInt(stageName,"AY" + i);
						spriteAnim[i] = (byte) JYWrapper.script.getInt(stageName,"AA" + i);
					}
				}
			} catch (Exception e) {
			}

			// load static text elements from "PC" entries
			loadTexts(stageName);

			// load audio/music from "SC" entries and prepare
			loadSounds(stageName);

			switch(stageData[0]) {
				case EVENT_CPU:
					// init duration timer
					stageData[1] = JYWrapper.script.getInt(stageName,"D");
					break;
				case EVENT_KEYPRESS:
					// load custom key mapping page
					loadKeyPage(stageName);
					break;
				case EVENT_MENU:
					// load purchase/menu entries
					loadPurchaseData(stageName);
					break;
			}

			return 0;
		}

		// no such stage: the stage sequence is over
		switch(moreGame){
			case 0:
				instance.paused=true;
				if(pendingCanvas!=null){
					instance.paused=true;
					instance.leaveStage(GameScreen.stageName);
					pendingCanvas=null;
					GameScreen.stageName=null;
					JYWrapper.midlet.onStagesFinished();
					break;
				}
				JYWrapper.midlet.onStagesFinished();
				break;
			case 1:
				running=false;
				break;
		}
		return 0;
	}

	/** releases the resources of the current stage */
	private int leaveStage(String stageName) {
		switch(stageData[0]) {
			case EVENT_CPU:
				clearTexts();// clear loaded text labels
				clearSprites();// clear loaded sprites
				break;
			case EVENT_KEYPRESS:
				clearKeys();// clear key page definitions
				break;
			case EVENT_MENU:
				clearKeys();// clear menu entries
				stageKey=null;
				menu=null;
				break;
		}
		GameScreen.stageName=null;
		clearSprites();

		clearTexts();

		// stop and release all loaded audio/MIDI players
		for (int i = 0; i < soundCount; i++) {
			try {
				// Entries are null when sound was disabled or the player could not be created.
				if (players[i] != null) {
					// Each check sees the state left by the step before it. A started player is
					// stopped and reaches PREFETCHED, then is deallocated to REALIZED, and finally
					// closed.
					if(players[i].getState()==Player.STARTED)
						players[i].stop();
					if(players[i].getState()==Player.PREFETCHED)
						players[i].deallocate();
					if(players[i].getState()==Player.REALIZED)
						players[i].close();
					players[i] = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		players = null;

		soundCount = 0;
		soundNames = null;

		return 0;
	}

	public final void hideNotify(){
	}
	
	public final void showNotify(){
	}

	public static void saveInts(String record,int[] data){
		// stored as little-endian ints
		byte[] tmp=new byte[data.length << 2];
		int pos=0;
		for(int i=0;i<data.length;++i){
			int value=data[i];
			tmp[pos++]=(byte)value;
			tmp[pos++]=(byte)(value >>> 8);
			tmp[pos++]=(byte)(value >>> 16);
			tmp[pos++]=(byte)(value >>> 24);
		}

		try {
			RecordStore rs=RecordStore.openRecordStore(record, true);
			// Once the store has any record, record id 1 is overwritten, so the store holds one
			// blob that is replaced on every save.
			if(rs.getNumRecords() > 0)
				rs.setRecord(1, tmp, 0, tmp.length);
			else
				rs.addRecord(tmp, 0, tmp.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private static byte[] readRecord(String record) {
		byte[] tmp=null;
		try {
				// Opening with create=true makes a first read create an empty store. In that case
				// the method returns null.
				RecordStore rs=RecordStore.openRecordStore(record, true);
				if(rs.getNumRecords() > 0){
					tmp=rs.getRecord(1);
				}
				rs.closeRecordStore();
			} catch (Exception e) {
		}
		return tmp;
	}

	protected final void pointerPressed(int x,int y){
	}
	
	protected final void pointerReleased(int x,int y){
		// left third of the bottom strip acts as key 6, right third as key 7
		if(x >= 0 && x < getWidth() / 3 && y > getHeight() - 20){
			keyPressed(6);
			return;
		}
		if(x > (getWidth() << 1)/ 3 && y > getHeight() - 20){
			keyPressed(7);
		}
	}
	
}
