import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * GameCanvas - main game canvas with sound playback and resource file reading.
 */
public final class GameCanvas extends Canvas implements Runnable {
   
   public static GameCanvas instance;

   public static int enabledFlags = 0;

   /**
    * Key codes grouped per game key.
    */
   public static final short[][] keyMap = {
      {53, -5, -6},
      {48},
      {-7},
      {52, -3},
      {54, -4},
      {50, -1},
      {56, -2},
      {49},
      {51},
      {55},
      {57}
   };

   public static int bgFrame = 0;
   public static boolean paused = false;

   public static long lastFrameTick = 0;
   public static long elapsedTime = 0;

   public static String recordStoreName = "PMDATA";
   
   // Sound state
   public static boolean soundEnabled = true;
   private static int midiCount = 0;       // MIDI player counter
   private static int pngOffsetA = 0;      // Sampled-audio player counter
   private static int pngOffsetB = 0;      // Number of sound slots
   
   private static int activeSlot = 0;      // Slot that was started last, -1 if none
   private static long startTime = 0;      // Time of the last accepted play request
   
   private static int[] frameTable;        // Loop count per slot
   private static boolean[] keyHeld;       // Play requested per slot
   private static boolean[] heldKeys;      // Stop requested per slot
   private static boolean[] heldFlags;     // Slot was just loaded
   private static int[] spriteTypes;
   private static int[] menuOptions;       // Sound type per slot
   private static String[] labelTable;     // Sound file name per slot
   
   private static int activeCount = 0;  // Number of loaded players
   
   private static Player[] musicPlayers;
   private static Player[] midiPlayers;
   
   public static DataInputStream dataStream = null;  // Current resource stream
   public static int chunkSize = 0;                 // Size of current chunk
   public static boolean cacheSuspended = false;  // Pause cache loading during slot switching
   public static int lastSpawnTick = -1;          // Read position in the current .bfc file
   public static int currentFileId = -1;          // Current file ID being read
   public static int currentIndex = -1;           // Current resource index
   public static boolean cached;             // true = reading from cache[]
   public static byte[][] cache;                   // Cached file data
   public static int frame = 0;               // Read position in cached data
   
   public static short[] ids;             // File name hashes
   public static byte[] flags;               // Flags (bit 7 = no cache)
   public static int[] frameOffsets;          // File offsets
   public static byte[] bufferB;            // Source file IDs
   public static int[] sceneIndex;             // Chunk sizes
   public static int count = 0;               // Number of resources
   private static int crcPoly = 4129;           // 0x1021 CRC-16-CCITT
   private static int[] crcTable = new int[256]; // CRC lookup table
   public static String[] pendingNames;
   public static byte[] imageBytes;
   public static int currentLevel = -1;
   public static short currentBlock;           // Pending ID
   public static int[] imageHeights;
   public static Image[] spriteImages;           // Sprite images
   public static int currentPhase;
   public static int currentLevel2 = -1;
   public static int mark;
   
   public static boolean blinkState2 = false;  // Saved with saveState()
   public static int bgColorB = 0;          // Saved with saveState()
   public static int pickupTotal = 0;          // Saved with saveState()

   public static final void saveState() {
      // Layout is pickupTotal (4 bytes), bgColorB (4), blinkState2 (1), with ints little-endian;
      // loadState reads the same order. For example, 258 is stored as 02 01 00 00.
      byte[] saveData = new byte[9];
      int saveIdx = 0;

      // pickupTotal: 4 bytes (int, little-endian)
      saveData[saveIdx++] = (byte)(pickupTotal & 0xFF);
      saveData[saveIdx++] = (byte)((pickupTotal >> 8) & 0xFF);
      saveData[saveIdx++] = (byte)((pickupTotal >> 16) & 0xFF);
      saveData[saveIdx++] = (byte)((pickupTotal >> 24) & 0xFF);

      // bgColorB: 4 bytes (int, little-endian)
      saveData[saveIdx++] = (byte)(bgColorB & 0xFF);
      saveData[saveIdx++] = (byte)((bgColorB >> 8) & 0xFF);
      saveData[saveIdx++] = (byte)((bgColorB >> 16) & 0xFF);
      saveData[saveIdx++] = (byte)((bgColorB >> 24) & 0xFF);

      // blinkState2: 1 byte (0 or 1)
      saveData[saveIdx++] = (byte)(blinkState2 ? 1 : 0);

      saveRecord(saveData);
   }
   public static final boolean loadState() {
      byte[] saveData = loadRecord();
      if (saveData == null) return false;

      int saveIdx = 0;
      // A record shorter than 9 bytes throws on indexing, and the method returns false.
      try {
         // pickupTotal: 4 bytes (int, little-endian)
         pickupTotal = (saveData[saveIdx++] & 0xFF)
                     | ((saveData[saveIdx++] << 8) & 0xFF00)
                     | ((saveData[saveIdx++] << 16) & 0xFF0000)
                     | ((saveData[saveIdx++] << 24) & 0xFF000000);

         // bgColorB: 4 bytes (int, little-endian)
         bgColorB = (saveData[saveIdx++] & 0xFF)
                  | ((saveData[saveIdx++] << 8) & 0xFF00)
                  | ((saveData[saveIdx++] << 16) & 0xFF0000)
                  | ((saveData[saveIdx++] << 24) & 0xFF000000);

         // blinkState2: 1 byte
         blinkState2 = (saveData[saveIdx++] == 1);

         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public static final void initSlots(int slotCount) {
      pngOffsetB = slotCount;
      keyHeld = new boolean[slotCount];
      heldKeys = new boolean[slotCount];
      heldFlags = new boolean[slotCount];
      spriteTypes = new int[slotCount];
      frameTable = new int[slotCount];
      menuOptions = new int[slotCount];
      // -1 means no slot has been started.
      activeSlot = -1;	
      musicPlayers = new Player[slotCount];
      midiPlayers = new Player[slotCount];
      midiCount = 0;
      pngOffsetA = 0;
      labelTable = new String[slotCount];
      
      for(int slot = 0; slot < pngOffsetB; ++slot) {
         keyHeld[slot] = false; 
         heldKeys[slot] = false;
         heldFlags[slot] = false; 
         spriteTypes[slot] = 5;
         // The default loop count plays a sound once.
         frameTable[slot] = 1; 
         // 999 marks a slot with no sound type assigned.
         menuOptions[slot] = 999; 
         musicPlayers[slot] = null;
         midiPlayers[slot] = null;
      }
   }  
   
   /**
    * Records the file name and type of a sound slot without loading it.
    * Returns status code: -1=no name, -2=already loaded, -3=out of range, otherwise -4.
    */
   public static final int prepare(int slot, String name, int type, int priority) {
      if(isLoaded(slot)) return -2;
      // slot must be below the count given to initSlots.
      if(slot >= pngOffsetB) return -3;
      if(name == null) return -1;
      if(cacheSuspended) tick();
      
      menuOptions[slot] = type;
   
      if(!name.equals(labelTable[slot])) {
         labelTable[slot] = name; 
      }

      return -4;
   }  
   
   /**
    * Loads a sound file into a slot. Handles multiple audio formats.
    * Supports: MIDI (.mid), WAV (.wav), AMR (.amr), MP3 (.mp3)
    * Returns status code: 0=success, -1=error, -2=already loaded, -3=out of range, -4=busy
    */
   public static final int loadSound(int slot, String name, int type, int priority) {
      if(isLoaded(slot)) return -2;
      if(slot >= pngOffsetB) return -3;
      if(name == null) return -1;
      if(cacheSuspended) tick();
      
      menuOptions[slot] = type;
   
      if(!name.equals(labelTable[slot])) {
         labelTable[slot] = name; 
      }

      String path = "";
      InputStream audioStream = null;

      // At most one player is loaded at a time. A second load returns -4 until releaseSound frees
      // the first.
      if(activeCount >= 1) return -4;
      
      Player newPlayer = null;
      try {
         // Types are 6 wav, 7 amr, 8 mp3, 2 sp-midi and 1 midi. Any other type leaves newPlayer
         // null, the realize call throws, and -1 is returned.
         if(type == 6) {
            audioStream = path.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".wav").toString());
            musicPlayers[slot] = Manager.createPlayer(audioStream, "audio/x-wav");
            newPlayer = musicPlayers[slot];
         }
         if(type == 7) {
            audioStream = path.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".amr").toString());
            musicPlayers[slot] = Manager.createPlayer(audioStream, "audio/amr");
            newPlayer = musicPlayers[slot];
         }
         if(type == 8) {
            audioStream = path.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".mp3").toString());
            musicPlayers[slot] = Manager.createPlayer(audioStream, "audio/mp3");
            newPlayer = musicPlayers[slot];
         }
         // Load MIDI (.mid) as sp-midi or plain midi
         if(type == 2) {
            audioStream = path.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".mid").toString());
            midiPlayers[slot] = Manager.createPlayer(audioStream, "audio/sp-midi");
            newPlayer = midiPlayers[slot];
         } 
         if(type == 1) {
            audioStream = path.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(".mid").toString());
            midiPlayers[slot] = Manager.createPlayer(audioStream, "audio/midi");
            newPlayer = midiPlayers[slot];
         } 

         // Realize player and wait for it to be ready
         newPlayer.realize();

         while(newPlayer.getState() != 200) sleep(30L);

         // The player is counted and flagged only after it has reached REALIZED (200).
         ++activeCount;
         heldFlags[slot] = true;
         return 0;
      } catch(Exception exc) {
         // Cleanup happens only when a player was created; the slot's type and name are then reset
         // to their unloaded values.
         if(newPlayer != null) {
            newPlayer.close();
            musicPlayers[slot] = null;
            midiPlayers[slot] = null;
            menuOptions[slot] = 999;
            labelTable[slot] = "";
         } 
         return -1;
      }
   }  
   
   
   /**
    * Unloads a sound/music player and frees its resources.
    * Updates the appropriate music or MIDI slot counter.
    */
   public static final void releaseSound(int slot) {
      Player tmpPlayer = null; 

      // Take the player from whichever array holds one
      if(musicPlayers[slot] != null) { 
         tmpPlayer = musicPlayers[slot]; 
         --pngOffsetA;
      }
      if(midiPlayers[slot] != null) { 
         tmpPlayer = midiPlayers[slot];
         --midiCount;
      }

      // Close and deallocate the player
      if(tmpPlayer != null) {
         tmpPlayer.close();
         // Waits in 30 ms steps until the player reports CLOSED (0).
         while(tmpPlayer.getState() != 0) {
            sleep(30L);
         }
         midiPlayers[slot] = null;
         musicPlayers[slot] = null;
         --activeCount;
      }  
   }
   
   /**
    * Checks whether a player exists in the slot.
    */
   public static final boolean isLoaded(int slot) {
      if(musicPlayers[slot] != null) return true;
      if(midiPlayers[slot] != null) return true;

      return false;
   }
   
   /**
    * Checks whether a slot is playing or has a pending play request.
    * A type of -1 matches any type.
    */
   public static final boolean isPlaying(int slot, int type) {
      if(!soundEnabled) return false;

      boolean isPlaying = false;
      // A pending play request counts as playing when the slot's own type or -1 is asked for.
      if(type == menuOptions[slot] || type == -1) {
         if(keyHeld[slot]) return true;
      }

      // Type 6 checks only the sampled-audio array and type 1 only the MIDI array. With -1 both
      // are checked, and a slot holds at most one player.
      if(type == 6 || type == -1) {
         if(musicPlayers[slot] != null)
            isPlaying = musicPlayers[slot].getState() == 400;
      }
      if(type == 1 || type == -1) {
         if(midiPlayers[slot] != null)
            isPlaying = midiPlayers[slot].getState() == 400;
      }  

      return isPlaying;
   }  
   
   /**
    * Requests playback of a slot with the given loop count.
    * Returns false if the request is rejected.
    */
   public static final boolean requestPlay(int slot, int loopCount) {
      // With sound off, requests report success so callers carry on without sound.
      if(!soundEnabled) return true;

      long timeDiff = 0;
      // A request that passes the 100 ms gap resets it, even when a later check rejects it.
      if((timeDiff = GameCanvas.now() - startTime) < 100L) return false;
      startTime = GameCanvas.now();

      if(isPlaying(slot, -1)) return false;

      int count = 0;
      // A sampled sound (wav/amr/mp3) only plays when no other sound is playing
      if(menuOptions[slot] == 6 || menuOptions[slot] == 7 || menuOptions[slot] == 8) {
         for(int pos = 0; pos < pngOffsetB; ++pos) {
            if(isPlaying(pos, menuOptions[pos])) ++count;
         }
         if(count >= 1) return false;
      }

      keyHeld[slot] = true;
      frameTable[slot] = loopCount;

      return true;
   }
   
   /**
    * Marks all sounds for stopping.
    */
   public static final void markAllStop() {
      if(!soundEnabled) return;

      for(int pos = 0; pos < pngOffsetB; ++pos)
         heldKeys[pos] = true;
   }  

   /**
    * Stops a slot's player and rewinds it; with checkPlaying only if it is playing.
    */
   private static void stopSlot(int slot, boolean checkPlaying) {
      Player tmpPlayer = null;

      // A slot holds at most one player, and the MIDI array is checked first.
      if(midiPlayers[slot] != null)
         tmpPlayer = midiPlayers[slot];
      else
         tmpPlayer = musicPlayers[slot];

      // IllegalStateException and MediaException are ignored, so stopping a player in an
      // unsuitable state does nothing.
      try {
         try {
            if(tmpPlayer != null) {
               if(checkPlaying) {
                  if(tmpPlayer.getState() == Player.STARTED) { 
                     tmpPlayer.stop(); 
                     // Rewinding makes the next start begin from the beginning.
                     tmpPlayer.setMediaTime(0L); 
                  } 
               } else {
                  tmpPlayer.stop();
                  tmpPlayer.setMediaTime(0L);
               }
            }
         }
         catch(IllegalStateException ex1) {}
      } catch(MediaException ex2) {};
   }
   
   /**
    * Updates all sound players.
    * Processes stop and play requests.
    */
   public static final void updatePlayers() {
      if(!soundEnabled || keyHeld == null) return;

      for(int tmpSlot = 0; tmpSlot < pngOffsetB; ++tmpSlot) {
         if(heldKeys[tmpSlot]) {
            // STOP request found
            heldKeys[tmpSlot] = false; 
            stopSlot(tmpSlot, false);

            // Type 0 slots keep their player after a stop; any other type is released.
            if(menuOptions[tmpSlot] != 0) releaseSound(tmpSlot);

            if(activeSlot == tmpSlot) activeSlot = -1;		
         } 

         // Only one slot plays at a time: starting a slot stops and releases whichever slot was
         // started before it.
         if(keyHeld[tmpSlot]) { 
            // PLAY request found
            if(activeSlot != -1) {
               // Another slot was started: stop it
               if(tmpSlot != activeSlot) {
                  // Stop the other player first
                  stopSlot(activeSlot, false);

                  keyHeld[activeSlot] = false;
                  if(menuOptions[activeSlot] != 0) {
                     releaseSound(activeSlot);
                  }
                  activeSlot = -1;
               } 
            } else {
               // No active slot: stop all others and wait until they are silent
               int busyFlag = 0;
               for(int p = 0; p < pngOffsetB; ++p) {
                  if(p != tmpSlot) {
                     stopSlot(p, false);

                     // Release the player
                     if(menuOptions[p] != 0) releaseSound(p);

                     keyHeld[p] = false;
                  }
               }
               busyFlag = 1;
               // Polls every 5 ms until no slot other than the one to be played reports playing or
               // a pending request.
               while(busyFlag != 0) {
                  // Wait for all players to stop
                  for(int p = 0; p < pngOffsetB; ++p) {
                     if(p != tmpSlot && isPlaying(p, -1)) {
                        busyFlag = 1;
                        break;
                     }
                     busyFlag = 0;
                  }
                  sleep(5L);
               }
            } 
         } 

         // Now handle actual player operations
         if(!isLoaded(tmpSlot)) {
            if(menuOptions[tmpSlot] != 0 && keyHeld[tmpSlot]) {
               // Deferred loading when needed for playback
               boolean savedCache = cacheSuspended;
               cacheSuspended = false;

               loadSound(tmpSlot, labelTable[tmpSlot], menuOptions[tmpSlot], 0);

               cacheSuspended = savedCache;
            } else {
               continue;
            } 
         } 

         Player tmpPlayer = null;

         if(midiPlayers[tmpSlot] != null)
            tmpPlayer = midiPlayers[tmpSlot];
         else
            tmpPlayer = musicPlayers[tmpSlot];

         // A slot loaded in this pass is not started yet. Its play request stays set and is acted
         // on in the next call.
         if(heldFlags[tmpSlot]) {
            heldFlags[tmpSlot] = false;
         } else if(keyHeld[tmpSlot]) {
            keyHeld[tmpSlot] = false;

            try {
               // PLAY: Start playback 
               if(tmpPlayer != null && tmpPlayer.getState() != Player.STARTED) {
                  tmpPlayer.setLoopCount(frameTable[tmpSlot]);

                  tmpPlayer.start();

                  activeSlot = tmpSlot;
               }

            } catch(MediaException exc) {}
         }  
      }
   }  
   
   /**
    * Finds the index of a resource by its ID.
    */
   public static final int indexOf(short id) {
      // Linear scan; the first entry with a matching id wins.
      for(int index = 0; index < count; index++) {
         if(ids[index] == id) return index;
      }
      return -1;  // -1 if not found
   }   /** Initializes the resource cache array. */
   public static final void initCache(int size) { 
      cache = new byte[size][]; 
      cached = false; 
   }  /** Reads current resource into cache. */
   public static final void readIntoCache(int resourceIdx) { 
      try { 
         currentIndex = resourceIdx; 
         cached = true; 
         frame = 0; 
         cache[resourceIdx] = new byte[chunkSize]; 
         int offset = 0; 
         int remaining = chunkSize;
         // read may return fewer bytes than asked, so it loops until the whole chunk is filled.
         while(remaining > 0) {
            int read = dataStream.read(cache[resourceIdx], offset, remaining); 
            remaining -= read; 
            offset += read; 
         } 
         // Entries with the same source file and offset name the same bytes, so they share one
         // array instead of being read again.
         for(int j = 0; j < count; j++) 
            if(j != resourceIdx && frameOffsets[j] == frameOffsets[resourceIdx] && bufferB[j] == bufferB[resourceIdx]) 
                  cache[j] = cache[resourceIdx]; 
         // readIntoCache took chunkSize bytes from the stream, so the tracked position moves with
         // it. seek compares this position against frameOffsets.
         lastSpawnTick += chunkSize; 
      } catch(Exception e) {} 
   }  /** Loads resource index from head.bfc. */
   public static final void loadHeader() { 
      currentFileId = -1; 
      lastSpawnTick = 0; 
      // The CRC table must exist before crc16 is used, so it is built when the header loads.
      buildCrcTable(); 
      try { 
         String filePath = "/head.bfc"; 
         dataStream = new DataInputStream(filePath.getClass().getResourceAsStream(filePath)); 
         int resourceCount;
         count = resourceCount = dataStream.readUnsignedShort(); 
         ids = new short[resourceCount]; 
         flags = new byte[resourceCount]; 
         frameOffsets = new int[resourceCount]; 
         bufferB = new byte[resourceCount]; 
         sceneIndex = new int[resourceCount]; 
         for(int entryIdx = 0; entryIdx < resourceCount; entryIdx++) { 
            ids[entryIdx] = (short)dataStream.readUnsignedShort(); 
            flags[entryIdx] = dataStream.readByte(); 
            // Each index entry is 10 bytes: id (2), flags (1), offset (3), file id (1), size (3).
            // Offsets and sizes are 24-bit big-endian, so bytes 0x01 0x02 0x03 give 0x010203 =
            // 66051.
            frameOffsets[entryIdx] = dataStream.readUnsignedByte() << 16 | dataStream.readUnsignedByte() << 8 | dataStream.readUnsignedByte(); 
            bufferB[entryIdx] = (byte)dataStream.readUnsignedByte(); 
            chunkSize = dataStream.readUnsignedByte() << 16 | dataStream.readUnsignedByte() << 8 | dataStream.readUnsignedByte(); 
            sceneIndex[entryIdx] = chunkSize; 
         } 
      } catch(Exception e) {} 
      // This runs even when reading the header threw, sized by count as it stands after the reads.
      initCache(count);
   }   public static final void buildCrcTable() { for(int i = 0; i < 256; i++) { int crc = 0, val = i << 8; for(int j = 0; j < 8; j++) { int feedback; if(((crc ^ val) & 0x8000) != 0) feedback = (crc << 1) ^ crcPoly; else feedback = crc << 1; val <<= 1; crc = feedback & 0xFFFF; } crcTable[i] = crc; } }  public static final short crc16(String str) { int crc = 0xFFFF; for(int i = 0; i < str.length(); i++) { char c; byte hi = (byte)((c = str.charAt(i)) >> 8); crc = ((crc << 8) ^ crcTable[(hi ^ (crc >> 8)) & 0xFF]) & 0xFFFF; byte lo = (byte)(c & 0xFF); crc = ((crc << 8) ^ crcTable[(lo ^ (crc >> 8)) & 0xFF]) & 0xFFFF; } return (short)(crc & 0xFFFF); }  /** Loads resource data. */
   public static final byte[] loadBytes(short id) { 
      if(!seek(id)) return null; 
      byte[] result = new byte[chunkSize]; 
      readBytes(result, 0, chunkSize); 
      return result; 
   }
   public static final byte[] getBytes(short id) { 
      int idx; 
      if((idx = indexOf(id)) < 0) return null; 
      // Returns the cached array itself, so changes made by the caller are seen by later reads.
      if(cache[idx] != null) return cache[idx]; 
      return loadBytes(id); 
   }
   /** Reads a resource as an array of 16-bit values by filename (computes CRC). */
   public static final short[] readShortArray(String filename) { 
      // crc16 starts at 0xFFFF and feeds each char as its high byte, then its low byte, through
      // the 0x1021 table. The result is looked up among the ids read from head.bfc.
      return readShortArray(crc16(filename)); 
   }
   public static final short readShort() { 
      if(cached) { 
         // The cast to short drops the sign-extended upper bits of the high byte, and the low byte
         // is masked.
         short value = (short)(cache[currentIndex][frame] << 8 | cache[currentIndex][frame + 1] & 0xFF); 
         frame += 2; 
         return value; 
      } 
      lastSpawnTick += 2; 
      try { return dataStream.readShort(); } catch(Exception e) { return -1; } 
   }   /** Reads a resource as an array of 16-bit values. */
   public static final short[] readShortArray(short id) { 
      if(!seek(id)) return null; 
      // An odd size drops the last byte: 7 bytes give 3 shorts.
      short[] array = new short[chunkSize / 2]; 
      for(int i = 0; i < array.length; i++) array[i] = readShort(); 
      return array; 
   }
   /** Reads 32-bit integer array by filename (computes CRC). */
   public static final int[] readIntArray(String filename) { 
      return readIntArrayById(crc16(filename)); 
   }
   /** Reads a resource as an array of 32-bit integers. */
   public static final int[] readIntArrayById(short id) { 
      if(!seek(id)) return null; 
      // Sizes not divisible by 4 leave bytes unread: 10 bytes give 2 ints.
      int[] array = new int[chunkSize / 4]; 
      for(int i = 0; i < array.length; i++) array[i] = readInt(); 
      return array; 
   }
   /**
    * Opens a resource file for reading.
    * First tries to look up by CRC-16 hash in resource index.
    * Falls back to opening directly as a resource file if not found.
    */
   public static final boolean openResource(String filename) {
      // First try to find file in resource index by hash
      short hash = crc16(filename);
      boolean found;
      // A found entry leaves the reader positioned by seek. Otherwise the name is opened as a
      // plain resource with a "/" prefix.
      if(found = seek(hash)) return true;
      
      // If not in resources, try opening directly from JAR
      try {
         InputStream stream = null;
         if((stream = filename.getClass().getResourceAsStream(new StringBuffer().append("/").append(filename).toString())) == null)
         {
            return false;
         }
         dataStream = new DataInputStream(stream);
         return true;
      } catch(Exception e) { return false; }
   }
   /** Positions the reader at a resource; returns false if it cannot be found. */
   public static final boolean seek(short id) { 
      if(cacheSuspended) tick(); 
      int idx;
      currentIndex = idx = indexOf(id); 
      frame = 0; 
      cached = false; 
      // A cached entry is read from memory, and chunkSize still comes from the index.
      if(idx >= 0 && cache[idx] != null) { 
         chunkSize = sceneIndex[idx]; 
         cached = true; 
         return true; 
      } 
      if(idx != -1) { 
         chunkSize = sceneIndex[idx]; 
         // The stream only moves forward, so it is reused only when it is on the same .bfc file
         // and has not yet passed the entry's offset. Otherwise the file is reopened and skipped
         // to the offset.
         if(currentFileId == bufferB[idx] && lastSpawnTick <= frameOffsets[idx]) { 
            skipBytes(frameOffsets[idx] - lastSpawnTick); 
            // A non-negative flag byte means bit 7 is clear, so the entry is read whole into
            // cache[] and later reads of it come from memory.
            if(flags[idx] >= 0 && cache[idx] == null) readIntoCache(idx); 
            return true; 
         } 
         try { 
            if(dataStream != null) closeStream(); 
            // Data files are named by source file id; for example, id 3 opens "/3.bfc".
            dataStream = new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(bufferB[idx]).append(".bfc").toString())); 
            dataStream.skip(frameOffsets[idx]); 
            currentFileId = bufferB[idx]; 
            lastSpawnTick = frameOffsets[idx]; 
            if(flags[idx] >= 0 && cache[idx] == null) readIntoCache(idx); 
            return true; 
         } catch(Exception e) { 
            return false; 
         } 
      } 
      return false; 
   }
   /** Skips bytes. */
   public static final void skipBytes(int count) { 
      if(cached) { frame += count; return; } 
      // The position is advanced before skipping so it stays in step with the offset checks in
      // seek.
      lastSpawnTick += count; 
      // skip may skip fewer bytes than asked, so it loops until count reaches 0.
      try { while(count > 0) count = (int)(count - dataStream.skip(count)); } catch(Exception e) {} 
   }  
   public static final byte[] readBytes(byte[] buffer, int offset, int length) { 
      if(cached) { 
         System.arraycopy(cache[currentIndex], frame, buffer, offset, length); 
         frame += length; 
         return buffer; 
      } 
      // The position is advanced by the full length before reading, for the same offset checks in
      // seek.
      lastSpawnTick += length; 
      try { 
         while(length > 0) { 
            int read = dataStream.read(buffer, offset, length); 
            length -= read; 
            offset += read; 
         } 
         return buffer; 
      } catch(Exception e) { 
         return null; 
      } 
   }  
   public static final int readUnsignedShort() { 
      if(cached) { 
         int value = (cache[currentIndex][frame] & 255) << 8 | cache[currentIndex][frame + 1] & 255; 
         frame += 2; 
         return value; 
      } 
      lastSpawnTick += 2; 
      try { return dataStream.readUnsignedShort(); } catch(Exception e) { return -1; } 
   }   public static final int readUnsignedByte() { 
      if(cached) { 
         int value = cache[currentIndex][frame] & 255; 
         frame++; 
         return value; 
      } 
      lastSpawnTick++; 
      try { return dataStream.readUnsignedByte(); } catch(Exception e) { return -1; } 
   }
   public static final byte readByte() { 
      if(cached) { byte value = cache[currentIndex][frame]; frame++; return value; } 
      lastSpawnTick++; 
      try { return dataStream.readByte(); } catch(Exception e) { return -1; } 
   }   /** Reads a 32-bit integer. */
   public static final int readInt() { 
      if(cached) { 
         int value = (cache[currentIndex][frame] & 255) << 24 | (cache[currentIndex][frame + 1] & 255) << 16 | (cache[currentIndex][frame + 2] & 255) << 8 | cache[currentIndex][frame + 3] & 255; 
         frame += 4; 
         return value; 
      } 
      lastSpawnTick += 4; 
      try { return dataStream.readInt(); } catch(Exception e) { return -1; } 
   }

   public static final void closeStream() { 
      try { 
         dataStream.close(); 
         // Resetting currentFileId makes the next seek reopen a file instead of skipping on a
         // closed stream.
         currentIndex = -1; 
         currentFileId = -1; 
      } catch(Exception e) {} 
      dataStream = null; 
   }   public static final void setPendingId(short id) { 
      // Setting a new pending id always clears the name list first.
      clearNames();
      currentBlock = id; 
   }  
   public static final void clearNames() { 
      pendingNames = null; 
      currentLevel = -1; 
   }
}
