package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScreen2 extends GameCanvas {
  public static boolean useBackdrop = false;
  public static boolean showOverlay = false;
  public static boolean showSidebar = false;
  private static boolean soundOff = false;
  private static int hudOffset = 3;
  private static boolean defaultVariant = true;
  private static boolean limitedVariant = false;
  static boolean gcOnLowMemory = false;
  public static boolean hasTouch = false;
  public static boolean messageShown = false;
  private static boolean touchEnabled = false;
  private static boolean hardMode = false;
  private static Vector memoryBlocks = new Vector();
  private static int state;
  private static int nextState;
  private static boolean stateChanged;
  private static boolean needsInit;
  public static int tickCount;
  public static int totalTime;
  private static byte[] saveBytes;
  public static int loadMode;
  private static int pendingState;
  public static int loadProgress;
  public static int loadSteps;
  private static boolean loadPending;
  public static boolean loadDone;
  public static int enterMode = 0;
  public static int stageId = -1;
  static boolean menuScriptActive = false;
  private static int[] defaultTable = {};
  private static int[] tableOverride;
  public static byte[] dataBytes = null;
  public static int dataPos = 0;
  private static byte[] backupBytes = null;
  private static int backupPos = 0;
  private static byte[] scriptRecordSizes;
  private static int[][] rowTable;
  private static int[][] actorTable;
  static boolean inMenu = false;
  public static int levelsCleared;
  private static int score;
  private static int[] upgrades;
  private static int[] costTable;
  public static boolean skipIntro;
  public static boolean soundEnabled;
  private static boolean vibrationOn;
  private static int lastChoice;
  private static int cursorPos;
  private static int pendingChoice;
  public static int stageIdAlt;
  private static int battleSlot;
  private static boolean autoPlay;
  private static int lastEventId;
  static int resumeDelay;
  private static boolean showSprites;
  public static boolean actorsCanAct;
  static byte[][] collisionGrid;
  private static int localScriptCount;
  private static int globalScriptCount;
  public static byte[][] scriptSlots;
  public static int activeSlot;
  private static int[] actionTypes;
  private static int[] actionTargets;
  private static int[] actionStates;
  private static int[] actionStamps;
  private static int queueHead;
  private static int queueTail;
  private static int queueStatus;
  private static int queueHeight;
  private static int queueWidth;
  private static int queueCurHeight;
  private static int queueCurWidth;
  private static AnimationState triggerBoxA;
  private static AnimationState triggerBoxB;
  private static int[] selectionIds;
  private static int choiceConfirmOption;
  private static int choiceConfirmScript;
  private static int choiceOtherScript;
  private static int choiceSlot;
  private static int selectedOption;
  private static String messageText;
  private static int messageTimer;
  private static AnimationState messageAnim;
  public static boolean redrawNeeded;
  static byte[] chunkData;
  private static int chunkCount;
  private static short[] chunkIds;
  static byte[] chunkSizes;
  private static Sprite[] hudSprites;
  private static int actorCount;
  static Actor[] actorList;
  static int entryCount;
  static short[] entryStart;
  static boolean[] entryDone;
  static short[] entryLength;
  static int[] entryProgress;
  static byte[] entryType;
  static int[] entryFlags;
  static int[] entryActorIdx;
  static int[] entryEnd;
  static int[] entryCounter;
  static int[] entryTimer;
  static int activeChunk;
  static boolean immediateMode;
  static boolean loopMode;
  static boolean cutsceneSkippable;
  static Actor lastActor;
  static boolean inTimeline;
  private static int fadePhase;
  private static int fadeTimer;
  private static int fadeType;
  private static int fadeBarHeight;
  private static int fadeDuration;
  private static int[] promptKeys;
  private static int promptElapsed;
  private static int promptDuration;
  private static int promptSuccessScript;
  private static int promptFailScript;
  private static int promptState;
  private static AnimationState[] promptAnims;
  private static int promptCursor;
  private static int promptFlag;
  private static boolean promptDone;
  private static int[][] flashColors;
  private static int[] damageTimers;
  private static int blackoutTimer;
  private static int screenFlashTimer;
  private static int screenFlashColor;
  static int cameraX;
  static int cameraY;
  private static Actor cameraTarget;
  private static int[] cameraMotion;
  static boolean cameraFollows;
  private static byte[][] stageSaves;
  private static int prevX;
  private static int prevY;
  static int viewX;
  static int viewY;
  static int[][] stageParams;
  private static int[][] extraData;
  public static int farTileset;
  public static int midTileset;
  public static int nearTileset;
  public static int farMap;
  public static int mapMode;
  public static int mainMap;
  public static int levelIndex;
  public static int stageNumber;
  private static SpellCaster spellCaster;
  public static int[] statsArray;
  private static int[] recordTable;
  private static int recordCount;
  private static int[] keySeq1;
  private static int keySeq1Pos;
  private static int[] keySeq2;
  private static int keySeq2Pos;
  public static boolean invincible;
  private static int[] keySeq3;
  private static int keySeq3Pos;
  public static boolean noClip;
  private static int[] keySeq4;
  private static int keySeq4Pos;
  private static boolean showFps;
  private static int[] keySeq5;
  private static int keySeq5Pos;
  private static int[] keySeq6;
  private static boolean stageLocked;
  private static int keySeq6Pos;
  private static int saveHeader;
  public static boolean resumeFlag;
  public static Sprite[] sprites;
  public static SpellCaster player;
  public static Unit selectedUnit;
  public static boolean controlsEnabled;
  private static int frameCounter;
  private static int fps;
  private static long lastFpsTime;
  public static int frameDelta;
  static boolean fullSpeed = true;
  static int jyId;
  private static byte[] bonusData;
  public static final int bannerOffset;
  private static boolean useAlphaBlend;
  static short gameVariant;
  public static boolean tutorialShown;
  private static boolean shopOpened;
  private static boolean freshSave;
  private static int[] stageSkip;
  private static int[] enabledLayers;
  public static final String[] levelArchives;
  static final int[] emptyTable;

  static {
    upgrades = new int[8];
    costTable = new int[]{200, 200, 200, 200, 100, 100, 100, 100, 100, 100, 100, 100};
    lastChoice = -1;
    cursorPos = 0;
    pendingChoice = -1;
    stageIdAlt = -1;
    battleSlot = -1;
    autoPlay = true;
    lastEventId = -1;
    showSprites = true;
    actorsCanAct = false;
    localScriptCount = 0;
    globalScriptCount = 0;
    scriptSlots = null;
    activeSlot = -1;
    actionTypes = null;
    actionTargets = null;
    actionStates = null;
    actionStamps = null;
    queueHead = 0;
    queueTail = 0;
    queueStatus = 0;
    queueHeight = 0;
    queueWidth = 0;
    queueCurHeight = 0;
    queueCurWidth = 0;
    choiceConfirmOption = -1;
    choiceConfirmScript = -1;
    choiceOtherScript = -1;
    choiceSlot = -1;
    selectedOption = 0;
    messageText = null;
    messageTimer = 0;
    messageAnim = null;
    redrawNeeded = true;
    chunkCount = 0;
    hudSprites = new Sprite[26];
    actorCount = 1;
    actorList = new Actor[150];
    entryCount = 0;
    activeChunk = -1;
    immediateMode = false;
    loopMode = false;
    cutsceneSkippable = false;
    lastActor = null;
    inTimeline = false;
    fadePhase = -1;
    fadeTimer = 0;
    fadeType = 0;
    fadeBarHeight = 0;
    fadeDuration = 1;
    promptElapsed = 0;
    promptSuccessScript = -1;
    promptFailScript = -1;
    promptState = 0;
    promptAnims = null;
    promptCursor = -1;
    promptFlag = -1;
    promptDone = false;
    flashColors = new int[][]{{0xff0000, 0xd00000, 0xa00000, 0x700000}, {0xffff00, 0xd0d000, 0xa0a000, 0x707000}, {0x0080ff, 0x0060d0, 0x0040a0, 0x002070}};
    cameraX = 0;
    cameraY = 0;
    cameraTarget = null;
    cameraMotion = new int[7];
    cameraFollows = false;
    prevX = 0;
    prevY = 0;
    viewX = 0;
    viewY = 0;
    farTileset = 0;
    midTileset = 0;
    nearTileset = 0;
    farMap = 0;
    mapMode = 0;
    mainMap = 0;
    levelIndex = 0;
    stageNumber = 0;
    recordTable = new int[160];
    recordCount = 0;
    keySeq1 = new int[]{16, 17, 16, 17, 7};
    keySeq2 = new int[]{16, 17, 16, 17, 8};
    keySeq3 = new int[]{16, 17, 16, 17, 9};
    keySeq4 = new int[]{17, 16, 17, 16, 6};
    keySeq5 = new int[]{17, 16, 17, 16, 7};
    keySeq6 = new int[]{17, 16, 17, 16, 8};
    saveHeader = 8;
    controlsEnabled = true;
    frameDelta = 0;
    bannerOffset = "".equals("") ? 4 : 0;
    gameVariant = 0;
    tutorialShown = false;
    shopOpened = false;
    freshSave = true;
    stageSkip = new int[]{158};
    enabledLayers = new int[]{0, 1, 2, 3};
    levelArchives = new String[]{"/F3.png", "/F4.png", "/F5.png", "/F6.png", "/F7.png", "/F8.png"};
    emptyTable = new int[]{};
  }

  // Fills free memory with 50 kB blocks, then releases up to 19 of them again.
  private static void reserveMemory() {
    if (Runtime.getRuntime().freeMemory() > 5242880L) {
      return;
    }
    int count = 0;
    try {
      while (true) {
        memoryBlocks.addElement(new byte[51200]);
        count++;
      }
    } catch (OutOfMemoryError error) {
      error.printStackTrace();
      int limit = count > 20 ? 20 : count;
      for (int i = 1; i < limit; i++) {
        memoryBlocks.removeElement(memoryBlocks.lastElement());
      }
      return;
    }
  }

  public static void changeState(int newState) {
    GameCanvas.timerMs = 300;
    nextState = newState;
    stateChanged = true;
  }

  // phase: 0 = enter, 1 = update, 2 = draw, 3 = leave
  private void runState(int phase) {
    switch (state) {
      case 1: {
        if (phase == 0) {
          if ((gameVariant & 0xff) == 20 || (gameVariant & 0xff) == 19) {
            reserveMemory();
          }
          ControllerLayer.initSlots();
        }
        if (phase == 1) {
          GameCanvas.textEncoding = "UTF-8";
          sprites = new Sprite[31];
          soundEnabled = false;
          vibrationOn = false;
          resumeFlag = false;
          ControllerLayer.exitCode = 104;
          loadMode = 0;
          pendingState = 6;
          enterMode = 0;
          changeState(3);
        }
        if (phase == 2) {
          GameCanvas.screenGraphics.setColor(-1);
          GameCanvas.fillArea(GameCanvas.screenGraphics, 0, 0, 176, 220);
        }
        return;
      }
      case 3: {
        // Loading screen
        if (phase == 0) {
          resetLevelCounters();
          dataBytes = null;
          dataPos = 0;
          backupBytes = null;
          backupPos = 0;
        }
        if (phase == 3) {
          loadMode = 8;
        }
        if (phase == 1) {
          StageLoader.updateState();
          if (loadPending && loadDone) {
            changeState(pendingState);
            loadPending = false;
            pendingState = -1;
          }
        }
        if (phase == 2) {
          GameCanvas.setClip(GameCanvas.screenGraphics, 0, 0, 176, 220);
          GameCanvas.screenGraphics.setColor(0);
          GameCanvas.fillArea(GameCanvas.screenGraphics, 0, 0, 176, 220);
          if (sprites[17] != null) {
            int frame = loadProgress * 9 / (loadSteps - 1);
            if (frame > 8) {
              frame = 8;
            }
            int palette = 0;
            if (player != null && (player.savedFlags & 0x1010) != 0) {
              palette = 1;
            }
            sprites[17].drawFrame(GameCanvas.screenGraphics, frame, 88, 190, palette, 0, 0);
            break;
          }
          GameCanvas.screenGraphics.setColor(16777215);
          String dots = ".";
          if (loadProgress % 3 == 1) {
            dots = "..";
          } else if (loadProgress % 3 == 2) {
            dots = "...";
          }
          GameCanvas.screenGraphics.drawString(dots, 88, 190, 33);
        }
        return;
      }
      case 4: {
        // Playing a level
        if (phase == 0) {
          loadMode = 8;
          if (levelIndex > 0 && (!GameFlags.remoteMode || GameFlags.remoteReturned)) {
            GameScreen.startStage(GameCanvas.instance, 0);
          }
        }
        if (phase == 1) {
          if (handleCheatKeys()) {
            redrawNeeded = true;
          }
          frameDelta = GameCanvas.frameDeltaMs;
          actorsCanAct = !isLevelActive() || immediateMode;
          if (!isLevelActive() && !isPromptActive() && (player == null || !player.isDepleted()) && !isFading()
              && !isChoiceActive()) {
            inMenu = false;
          } else {
            inMenu = true;
          }
          boolean skipped;
          if (isLevelActive() && cutsceneSkippable && GameCanvas.isKeyPressed(18)) {
            if (isLevelActive()) {
              inTimeline = true;
              while (!isStageReady(activeChunk)) {
                StageLoader.updateTracks();
              }
              inTimeline = false;
              initMessageQueue();
              initDamageTimers();
              cameraMotion[6] = 0;
              setCameraTarget((Actor) player);
              followCamera();
            }
            cutsceneSkippable = false;
            GameCanvas.clearKeyState();
            skipped = true;
          } else {
            skipped = false;
          }
          if (!skipped) {
            if (isFading()) {
              StageLoader.updateTracks();
            } else if (promptState == 2) {
              updatePrompt();
            } else {
              updateTimers();
              updateMessageTimer();
              advanceQueuedAction();
              if (!isChoiceActive()) {
                updatePrompt();
                Actor.updateAll();
                StageLoader.updateTracks();
              }
            }
            followCamera();
            if (player != null) {
              int playerX = player.getScaledX();
              int playerY = player.getScaledY();
              Actor wall = Actor.actorLists[0];
              int left = GameCanvas.roundFixed(cameraX);
              int top = GameCanvas.roundFixed(cameraY);
              int right = left + 176;
              int bottom = top + 220;
              // Keep the view from scrolling past camera walls the player has not crossed
              for (; wall != null; wall = wall.next) {
                if (wall.type == 18 && !wall.isDead() && !wall.isDisabled() && wall.params[2] != 0) {
                  int sides = wall.params[2];
                  int wallLeft = wall.getScaledX();
                  int wallTop = wall.getScaledY();
                  int wallRight = wallLeft + wall.params[0];
                  int wallBottom = wallTop + wall.params[1];
                  boolean blocked = false;
                  if ((sides & 1) != 0 && playerX <= wallLeft && playerY <= wallBottom && playerY >= wallTop
                      && right > wallLeft && viewX <= wallLeft) {
                    right = wallLeft;
                    left = wallLeft - 176;
                    blocked = true;
                  }
                  if ((sides & 2) != 0 && playerX >= wallRight && playerY <= wallBottom && playerY >= wallTop
                      && left < wallRight && viewX >= wallRight) {
                    left = wallRight;
                    right = wallRight + 176;
                    blocked = true;
                  }
                  if ((sides & 4) != 0 && playerY <= wallTop && playerX <= wallRight && playerX >= wallLeft
                      && bottom > wallTop && viewY <= wallTop) {
                    bottom = wallTop;
                    top = wallTop - 220;
                    blocked = true;
                  }
                  if ((sides & 8) != 0 && playerY >= wallBottom && playerX <= wallRight && playerX >= wallLeft
                      && top < wallBottom && viewY >= wallBottom) {
                    top = wallBottom;
                    bottom = wallBottom + 220;
                    blocked = true;
                  }
                  if (blocked) {
                    scrollTo(left, top);
                    clampCamera();
                  }
                }
              }
              viewX = GameCanvas.roundFixed(cameraX);
              viewY = GameCanvas.roundFixed(cameraY);
            }
            int key;
            if (((key = GameCanvas.getLastPressedKey()) == 19 || GameCanvas.justResumed && !resumeFlag) && !inMenu) {
              resumeFlag = true;
              runPauseScript();
            }
          }
        }
        if (phase == 2) {
          GameCanvas.setClip(GameCanvas.screenGraphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
          if (isFlashing()) {
            fillScreen(GameCanvas.screenGraphics);
            break;
          }
          GameCanvas.screenGraphics.setColor(0);
          GameCanvas.fillArea(GameCanvas.screenGraphics, 0, 0, 176, 220);
          if (isBlackout()) {
            clearScreen(GameCanvas.screenGraphics);
          } else {
            if (useBackdrop) {
              AnimationState.drawLayer(GameCanvas.screenGraphics, 0, 0, 0);
            }
            if (useBackdrop) {
              AnimationState.drawLayer(GameCanvas.screenGraphics, 0, 0, 1);
            } else if (showOverlay) {
              AnimationState.drawLayer(null, 0, 0, 1);
            }
            AnimationState.drawLayer(GameCanvas.screenGraphics, 0, 0, 2);
          }
          if (showSprites) {
            Actor.drawSortedList(0);
            drawMessageBox();
            if (isPromptActive()) {
              int keyCount = 0;
              for (int i = 0; i < 3; i++) {
                if (promptKeys[i] != 0) {
                  keyCount++;
                }
              }
              int iconX;
              int cursorX = iconX = 88 - (keyCount - 1) * 60 / 2;
              if (promptAnims != null) {
                for (int i = 0; i < 3; i++) {
                  if (promptAnims[i] != null) {
                    promptAnims[i].setPosition(iconX, 90);
                    promptAnims[i].draw();
                    if (i == promptCursor) {
                      cursorX = iconX;
                    }
                    iconX += 60;
                  }
                }
              }
              if (promptState == 1 || promptState == 2) {
                int glowSize = 96 + -72 * promptElapsed / promptDuration;
                int glowColor = blendColor(-1153948, 16711680, promptElapsed * 100 / promptDuration);
                GameCanvas.drawGlow(GameCanvas.screenGraphics, cursorX - 1, 89, glowSize / 2, glowColor);
              }
            }
            drawDamageFrame();
            if (!isLevelActive() && !isPromptActive()) {
              drawHealthBar();
            }
            if (isLevelActive()) {
              // Letterbox bars while a cutscene fades in or out
              GameCanvas.screenGraphics.setColor(0);
              if (fadePhase == 0) {
                switch (fadeType) {
                  case 1: {
                    int barHeight = (fadeDuration - fadeTimer) * fadeBarHeight / fadeDuration;
                    GameCanvas.screenGraphics.fillRect(0, 0, 176, barHeight);
                    GameCanvas.screenGraphics.fillRect(0, 220 - barHeight, 176, barHeight);
                    break;
                  }
                  case 2: {
                    int barHeight = fadeTimer * fadeBarHeight / fadeDuration;
                    GameCanvas.screenGraphics.fillRect(0, 0, 176, barHeight);
                    GameCanvas.screenGraphics.fillRect(0, 220 - barHeight, 176, barHeight);
                    break;
                  }
                  case 3: {
                    int barHeight;
                    if ((barHeight = fadeTimer * 165 / fadeDuration) < fadeBarHeight) {
                      barHeight = fadeBarHeight;
                    }
                    GameCanvas.screenGraphics.fillRect(0, 0, 176, barHeight);
                    GameCanvas.screenGraphics.fillRect(0, 220 - barHeight, 176, barHeight);
                    break;
                  }
                  case 4: {
                    int barHeight;
                    if ((barHeight = (fadeDuration - fadeTimer) * 165 / fadeDuration) < fadeBarHeight) {
                      barHeight = fadeBarHeight;
                    }
                    GameCanvas.screenGraphics.fillRect(0, 0, 176, barHeight);
                    GameCanvas.screenGraphics.fillRect(0, 220 - barHeight, 176, barHeight);
                    break;
                  }
                  case 5: {
                    int barWidth = fadeTimer * 132 / fadeDuration;
                    GameCanvas.screenGraphics.fillRect(0, 0, barWidth, 220);
                    GameCanvas.screenGraphics.fillRect(176 - barWidth, 0, barWidth, 220);
                    break;
                  }
                  case 6: {
                    int barWidth = (fadeDuration - fadeTimer) * 132 / fadeDuration;
                    GameCanvas.screenGraphics.fillRect(0, 0, barWidth, 220);
                    GameCanvas.screenGraphics.fillRect(176 - barWidth, 0, barWidth, 220);
                    break;
                  }
                  default:
                    break;
                }
              } else if (fadePhase == 1) {
                switch (fadeType) {
                  case 1:
                  case 3:
                  case 5:
                    GameCanvas.screenGraphics.fillRect(0, 0, 176, fadeBarHeight);
                    GameCanvas.screenGraphics.fillRect(0, 220 - fadeBarHeight, 176, fadeBarHeight);
                    break;
                  case 4:
                  case 6:
                    GameCanvas.screenGraphics.fillRect(0, 0, 176, 220);
                    break;
                  default:
                    break;
                }
              }
            }
            drawDialog(false);
          } else {
            drawHealthBar();
            drawMessageBox();
            drawDialog(false);
          }
          if (isLevelActive() && cutsceneSkippable) {
            sprites[6].drawText(GameCanvas.screenGraphics, GameCanvas.getString(5), 3, 218, 36, true);
            break;
          }
          if (!inMenu) {
            sprites[6].setPalette(7);
            sprites[6].drawText(GameCanvas.screenGraphics, GameCanvas.getString(8), 176, 220 - hudOffset, 40, true);
            if (gameVariant == 8213 || gameVariant == 4117) {
              sprites[6].drawText(GameCanvas.screenGraphics, GameCanvas.getString(90), 20, 217, 36, true);
              sprites[6].drawText(GameCanvas.screenGraphics, GameCanvas.getString(91), 70, 217, 36, true);
              sprites[6].drawText(GameCanvas.screenGraphics, GameCanvas.getString(92), 120, 217, 36, true);
            }
          }
        }
        return;
      }
      case 6: {
        // Menu
        if (phase == 0) {
          loadMode = 8;
          redrawNeeded = true;
        }
        if (phase == 3) {
          redrawNeeded = true;
        }
        if (phase == 1) {
          frameDelta = GameCanvas.frameDeltaMs;
          updateTimers();
          if (handleCheatKeys()) {
            redrawNeeded = true;
          }
          StageLoader.updateTracks();
          updateMessageTimer();
          advanceQueuedAction();
          if (!isChoiceActive()) {
            Actor.clearUpdated(1);
            if (menuScriptActive) {
              Actor.updateActors(1);
            } else {
              Actor.updateAll();
            }
            if (!isLevelActive()) {
              ControllerLayer.handleKeys();
            }
          }
          updateShake();
        }
        if (phase == 2) {
          if (redrawNeeded) {
            GameCanvas.setClip(GameCanvas.screenGraphics, 0, 0, 176, 220);
            if (isFlashing()) {
              fillScreen(GameCanvas.screenGraphics);
            } else {
              if (isBlackout()) {
                clearScreen(GameCanvas.screenGraphics);
              } else {
                GameCanvas.screenGraphics.setColor(0);
                GameCanvas.fillArea(GameCanvas.screenGraphics, 0, 0, 176, 220);
              }
              if (menuScriptActive) {
                Actor.drawLayer1();
              } else {
                Actor.drawAllSorted();
              }
              drawMessageBox();
              drawDialog(false);
              drawDamageFrame();
            }
          }
          if (!ControllerLayer.isBusy()) {
            redrawNeeded = false;
          }
          if (isLevelActive()) {
            redrawNeeded = true;
          }
        }
        return;
      }
      default: {
        new StringBuffer().append("State [").append(state).append("] is undefined.");
        break;
      }
    }
  }

  public static void setUnlockBits(byte[] data) {
    saveBytes = new byte[data.length];
    System.arraycopy(data, 0, saveBytes, 0, data.length);
  }

  private static boolean isUnlocked(int layer, int level, int stage) {
    if (saveBytes == null) {
      return false;
    }
    if (layer >= 0 && level >= 0 && stage >= 0) {
      int bit = stage * 78 + level * 13 + layer;
      int index = bit / 8;
      if (index > saveBytes.length - 1) {
        return false;
      }
      if ((saveBytes[index] & (byte) (1 << bit % 8)) != 0) {
        return true;
      }
      return false;
    }
    return false;
  }

  public static boolean shouldLoadSprite(int id) {
    if (id >= 18 && id <= 30) {
      if (sprites[id] != null) {
        return false;
      }
      if (hardMode && (19 == id || 29 == id)) {
        return true;
      }
      if (!isUnlocked(id - 18, findIndex(levelIndex), stageNumber) && id != 18) {
        return false;
      }
      return true;
    }
    return true;
  }

  public static boolean canPlaySound() {
    if (soundOff) {
      return false;
    }
    return true;
  }

  public static boolean canVibrate() {
    if (soundOff) {
      return false;
    }
    return true;
  }

  public static boolean isSoundOff() {
    return soundOff;
  }

  private static void resetLevelCounters() {
    loadDone = false;
    loadPending = true;
    loadProgress = 0;
    switch (loadMode) {
      case 0:
        loadSteps = 4;
        break;
      case 1:
        loadSteps = 4;
        break;
      case 2:
        loadSteps = 0;
        break;
      case 3:
        loadSteps = 0;
        break;
      case 4:
        loadSteps = 21;
        break;
      case 5:
        loadSteps = 4;
        break;
      case 6:
        loadSteps = 3;
        break;
      case 7:
        loadSteps = 10;
        break;
      default:
        break;
    }
    if (loadMode == 4 && sprites[17] == null) {
      GameCanvas.loadResource("/F16.png");
      sprites[17] = loadSpriteSimple(2, 1, false, false, 17);
      GameCanvas.closeStream();
    }
  }

  static void runGameOverScript() {
    StageLoader.runEvent(findScript(ControllerLayer.gameOverEventId));
    menuScriptActive = true;
  }

  private static void runPauseScript() {
    StageLoader.runEvent(findScript(ControllerLayer.pauseEventId));
    menuScriptActive = true;
  }

  public static int findIndex(int value) {
    if (tableOverride == null) {
      return value;
    }
    for (int i = 0; i < tableOverride.length; i++) {
      if (tableOverride[i] == value) {
        return i;
      }
    }
    return -1;
  }

  public static void showTutorialHint() {
    if (freshSave) {
      return;
    }
    if (!tutorialShown && levelsCleared > 0) {
      showMessage(GameCanvas.getString(59), 3000, null, -1);
    }
  }

  public static void showPauseChoice(int choice) {
    if (choice == 1) {
      if (freshSave) {
        return;
      }
      if (tutorialShown) {
        showMessage(GameCanvas.getString(72), 1000, null, -1);
        return;
      }
      tutorialShown = true;
      saveSettings();
      showMessage(GameCanvas.getString(69), 1000, null, -1);
      return;
    }
    if (choice == 2) {
      if (shopOpened) {
        queueAction(86, -1, -1, -1);
        return;
      }
      shopOpened = true;
      saveSettings();
      player.revive();
      changeState(4);
      showMessage(GameCanvas.getString(69), 1000, null, -1);
    }
  }

  private static void transitionTo(int code) {
    ControllerLayer.exitCode = code;
    loadMode = 7;
    pendingState = 6;
    enterMode = 0;
    if (state == 3) {
      resetLevelCounters();
      loadProgress = -1;
      return;
    }
    changeState(3);
  }

  private static void resetActors(boolean all) {
    for (int id = 18; id <= 30; id++) {
      boolean unlocked = isUnlocked(id - 18, findIndex(levelIndex), stageNumber);
      if (18 == id) {
        unlocked = true;
      }
      if (all || !unlocked) {
        releaseSprite(id);
      }
    }
  }

  public static void releaseSprite(int id) {
    if (id >= 0 && id < sprites.length) {
      sprites[id] = null;
      return;
    }
  }

  public static Sprite loadSprite(int resourceId, int layers, boolean enableLayers, boolean resetAfter, boolean repeat, int id) {
    return loadSpriteFull(resourceId, layers, 0, 0, enableLayers, resetAfter, repeat, id);
  }

  public static Sprite loadSpriteSimple(int resourceId, int layers, boolean enableLayers, boolean resetAfter, int id) {
    return loadSpriteFull(resourceId, 1, 0, 0, enableLayers, resetAfter, false, id);
  }

  private static Sprite loadSpriteFull(int resourceId, int layers, int unused1, int unused2, boolean enableLayers,
      boolean resetAfter, boolean repeat, int id) {
    byte[] data;
    if ((data = GameCanvas.readBytes(resourceId)).length <= 26) {
      return null;
    }
    Sprite sprite;
    (sprite = new Sprite()).load(data, 0);
    if (repeat) {
      sprite.setRepeat(true);
    }
    for (int i = 0; layers >> i != 0 && i < sprite.frameCount; i++) {
      if ((layers >> i & 1) != 0 && enableLayers) {
        sprite.setLayer(i, 0, -1, -1);
      }
    }
    if (enableLayers && resetAfter) {
      sprite.reset();
    }
    return sprite;
  }

  public static void loadCommonSprites() {
    GameCanvas.loadResource("/F17.png");
    if (sprites[23] == null) {
      sprites[23] = loadSpriteSimple(5, 1, false, false, 23);
    }
    if (sprites[24] == null) {
      sprites[24] = loadSpriteSimple(6, 1, false, false, 24);
    }
    GameCanvas.closeStream();
    GameCanvas.loadResource("/F16.png");
    if (sprites[15] == null) {
      sprites[15] = loadSpriteSimple(0, 1, false, false, 15);
    }
    GameCanvas.closeStream();
  }

  public static void setDataBuffer(byte[] data, int position) {
    if (dataBytes != null) {
      backupBytes = dataBytes;
      backupPos = dataPos;
    }
    dataBytes = data;
    if (position < 0) {
      position = 0;
    }
    dataPos = position;
  }

  public static void restoreDataBuffer() {
    dataBytes = backupBytes;
    dataPos = backupPos;
  }

  public static int getDataPosition() {
    return dataPos;
  }

  public static boolean hasDataLeft() {
    if (dataPos < dataBytes.length) {
      return true;
    }
    return false;
  }

  public static boolean readBoolean() {
    if ((dataBytes[dataPos++] & 0xff) == 1) {
      return true;
    }
    return false;
  }

  public static int readUnsignedByte() {
    return dataBytes[dataPos++] & 0xff;
  }

  public static int readUnsignedShort() {
    return (dataBytes[dataPos++] & 0xff) + ((dataBytes[dataPos++] & 0xff) << 8);
  }

  public static byte readByte() {
    return dataBytes[dataPos++];
  }

  public static short readShort() {
    return (short) ((dataBytes[dataPos++] & 0xff) + ((dataBytes[dataPos++] & 0xff) << 8));
  }

  public static int readInt() {
    return dataBytes[dataPos++] & 0xff | (dataBytes[dataPos++] & 0xff) << 8 | (dataBytes[dataPos++] & 0xff) << 16
        | (dataBytes[dataPos++] & 0xff) << 24;
  }

  public static void readIntArray(int[] target, int unused, int count) {
    for (int i = 0; i < count; i++) {
      target[i + 0] = readInt();
    }
  }

  public static void skipData(int count) {
    dataPos += count;
  }

  private static void writeBool(boolean value) {
    dataBytes[dataPos++] = (byte) (value ? 1 : 0);
  }

  public static void writeByte(int value) {
    dataBytes[dataPos++] = (byte) value;
  }

  public static void writeShort(int value) {
    dataBytes[dataPos++] = (byte) value;
    dataBytes[dataPos++] = (byte) (value >> 8);
  }

  public static void writeInt(int value) {
    dataBytes[dataPos++] = (byte) value;
    dataBytes[dataPos++] = (byte) (value >> 8);
    dataBytes[dataPos++] = (byte) (value >> 16);
    dataBytes[dataPos++] = (byte) (value >>> 24);
  }

  public static void writeBytes(byte[] source, int unused, int length) {
    System.arraycopy(source, 0, dataBytes, dataPos, length);
    dataPos += length;
  }

  public static void writeIntArray(int[] source, int unused, int count) {
    for (int i = 0; i < count; i++) {
      writeInt(source[i + 0]);
    }
  }

  public static int getByteTableValue(int index) {
    if (index >= 0 && index < 256) {
      return scriptRecordSizes[index] & 0xff;
    }
    System.out.println(new StringBuffer().append("").append(index).toString());
    return -1;
  }

  public static void loadByteTable(byte[] data) {
    scriptRecordSizes = new byte[256];
    setDataBuffer(data, 0);
    int count = readUnsignedByte();
    for (int i = 0; i < count; i++) {
      int index = readUnsignedByte();
      scriptRecordSizes[index] = readByte();
    }
  }

  public static void loadTable0(byte[] data) {
    StageLoader.loadScript(data, 0);
  }

  public static void loadGlobalScripts(byte[] data) {
    StageLoader.loadScript(data, 4);
  }

  public static void loadTable1(byte[] data) {
    StageLoader.loadScript(data, 1);
  }

  public static void loadTable2(byte[] data) {
    StageLoader.loadScript(data, 2);
  }

  public static boolean isEndless() {
    if (enterMode != 2 && enterMode != 3) {
      return false;
    }
    return true;
  }

  public static void enterStage() {
    queueAllActors();
    resetCamera();
    resetPrompt();
    initMessageQueue();
    messageText = null;
    messageTimer = -1;
    messageAnim = null;
    setControlsEnabled(true);
    for (Actor actor = Actor.actorLists[0]; actor != null; actor = actor.next) {
      if (actor.type == 10) {
        spellCaster = (SpellCaster) actor;
      }
    }
    SpellCaster caster;
    if ((caster = spellCaster) != null) {
      int level;
      if ((level = upgrades[0]) > 0) {
        caster.addSpell(6, level, false);
      }
      if ((level = upgrades[1]) > 0) {
        caster.addSpell(7, level, false);
      }
      if ((level = upgrades[2]) > 0) {
        caster.addSpell(8, level, false);
      }
      if ((level = upgrades[3]) > 0) {
        caster.addSpell(2, level, false);
      }
    }
    int stage;
    if ((stage = stageNumber) >= 0 && stage < 22 && (stageSaves != null && stageSaves[stage] != null)) {
      new StringBuffer().append("\ufffd\ufffd\u0221\ufffd\u00fd\ufffd\ufffd\ufffd\u03e2\ufffd\ufffdstage:")
          .append(stage);
      setDataBuffer(stageSaves[stage], 0);
      short end = readShort();
      activeSlot = readShort();
      while (dataPos < end) {
        short actorId = readShort();
        int value = readInt();
        Actor actor;
        if ((actor = Actor.findActorById(actorId)) != null) {
          actor.statusFlags = value;
        }
      }
      restoreDataBuffer();
    }
    if (!isEndless()) {
      StageLoader.saveState(false, activeSlot);
    }
    StageLoader.runEvent(activeSlot);
    activeSlot = -1;
  }

  static int[][] newIntRows(int count) {
    return new int[count][];
  }

  static int setRow(int[][] rows, int index, int[] row) {
    if (rows != null && row != null) {
      if (index >= 0 && index < rows.length) {
        rows[index] = row;
        return index;
      }
      return -1;
    }
    return -1;
  }

  static int[] getRow(int[][] rows, int index) {
    if (rows == null) {
      return null;
    }
    if (index >= 0 && index < rows.length) {
      return rows[index];
    }
    return null;
  }

  static void initRows() {
    rowTable = new int[15][];
  }

  static int[] getRowByIndex(int index) {
    return getRow(rowTable, index);
  }

  static void loadEffectDef() {
    int sprite = readByte();
    byte kind = readByte();
    byte index = readByte();
    byte layer = readByte();
    short width = readShort();
    short height = readShort();
    int iconSprite = readShort();
    short iconFrame = readShort();
    int direction = readBoolean() ? -1 : 1;
    byte speed = readByte();
    short scale = readShort();
    short rangeX = readShort();
    short rangeY = readShort();
    short delay = readShort();
    if (sprite >= 0) {
      sprite += 18;
    }
    if (iconSprite >= 0) {
      iconSprite += 18;
    }
    int[] row;
    (row = new int[14])[0] = sprite;
    row[1] = kind;
    row[2] = index;
    row[3] = layer;
    row[4] = width;
    row[5] = height;
    row[6] = iconSprite;
    row[7] = iconFrame;
    row[8] = direction;
    row[9] = speed;
    row[10] = scale << 8;
    row[11] = rangeX;
    row[12] = rangeY;
    row[13] = delay;
    if (setRow(rowTable, row[2], row) < 0) {
      new StringBuffer().append("").append(row[2]);
    }
  }

  static void initActorTable() {
    actorTable = new int[30][];
  }

  static int[] getActorDef(int index) {
    return getRow(actorTable, index);
  }

  static int getActorDefValue(int index) {
    int[] row;
    if ((row = getRow(actorTable, index)) == null) {
      return 0;
    }
    return row[1];
  }

  static void loadActionDef() {
    byte index = readByte();
    byte kind = readByte();
    short width = readShort();
    short height = readShort();
    short boxX = readShort();
    short boxY = readShort();
    byte power = readByte();
    byte armor = readByte();
    byte cooldown = readByte();
    byte reach = readByte();
    byte sight = readByte();
    short health = readShort();
    short energy = readShort();
    int sprite = readByte();
    byte frame = readByte();
    byte flags = readByte();
    if (sprite >= 0) {
      sprite += 18;
    }
    int[] row;
    (row = new int[16])[0] = index;
    row[1] = kind;
    row[2] = width;
    row[3] = height;
    row[4] = boxX;
    row[5] = boxY;
    row[6] = power;
    row[7] = armor;
    row[8] = cooldown * 10;
    row[9] = reach;
    row[10] = sight;
    row[11] = health;
    row[12] = energy;
    row[13] = sprite;
    row[14] = frame;
    row[15] = flags;
    if (setRow(actorTable, row[0], row) < 0) {
      new StringBuffer().append("").append(row[2]);
    }
  }

  // Prefixes the text with a color character and ends it with '\u0001'
  public static final String formatText(String text, int color, int unused) {
    if (color < 0) {
      color = 255;
    }
    return new StringBuffer().append("").append((char) color).append(text).append("").append('\u0001').toString();
  }

  public static boolean checkCollision(int[] box, Actor owner, int[] otherBox, Actor other) {
    int left = box[0];
    int top = box[1];
    if (owner != null) {
      left += owner.getScaledX();
      top += owner.getScaledY();
    }
    int right = left + box[2];
    int bottom = top + box[3];
    int otherLeft = otherBox[0];
    int otherTop = otherBox[1];
    if (other != null) {
      otherLeft += other.getScaledX();
      otherTop += other.getScaledY();
    }
    return GameCanvas.rectOverlap(left, top, right, bottom, otherLeft, otherTop, otherLeft + otherBox[2],
        otherTop + otherBox[3]);
  }

  public static int fixedToPixels(int value) {
    return GameCanvas.roundFixed(value);
  }

  public static int pixelsToFixed(int value) {
    return value << 8;
  }

  static long distanceSquared(int x1, int y1, int x2, int y2) {
    long dx = x1 - x2;
    long dy = y1 - y2;
    return dx * dx + dy * dy;
  }

  public static int approxDistance(int dx, int dy) {
    if (dx < 0) {
      dx = -dx;
    }
    if (dy < 0) {
      dy = -dy;
    }
    int min;
    int max;
    if (dx < dy) {
      min = dx;
      max = dy;
    } else {
      min = dy;
      max = dx;
    }
    return (max << 8) + (max << 3) - (max << 4) - (max << 1) + (min << 7) - (min << 5) + (min << 3) - (min << 1) >> 8;
  }

  public static int blendColor(int from, int to, int percent) {
    int alpha = from >>> 24;
    int red = from >> 16 & 0xff;
    int green = from >> 8 & 0xff;
    int blue = from & 0xff;
    return (alpha + ((to >>> 24) - alpha) * percent / 100 & 0xff) << 24
        | (red + ((to >> 16 & 0xff) - red) * percent / 100 & 0xff) << 16
        | (green + ((to >> 8 & 0xff) - green) * percent / 100 & 0xff) << 8
        | blue + ((to & 0xff) - blue) * percent / 100 & 0xff;
  }

  public static int computeDirectionAngle(int fromX, int fromY, int toX, int toY) {
    int x1 = GameCanvas.roundFixed(fromX);
    int y1 = GameCanvas.roundFixed(fromY);
    int x2 = GameCanvas.roundFixed(toX);
    int y2 = GameCanvas.roundFixed(toY);
    int dx = x2 - x1;
    int dy = -(y2 - y1);
    int angle = GameCanvas.computeAngle(dx << 8, dy << 8);
    int degrees;
    int result;
    if ((degrees = angle * 360 >> 8) <= 90) {
      result = 90 - degrees;
    } else {
      result = 90 + (360 - degrees);
    }
    return result;
  }

  public static int[] mergeBounds(int[] first, int[] second) {
    if (first != null && second != null) {
      int[] merged = new int[4];
      merged[0] = Math.min(first[0], second[0]);
      merged[1] = Math.min(first[1], second[1]);
      merged[2] = Math.max(first[2], second[2]);
      merged[3] = Math.max(first[3], second[3]);
      return merged;
    }
    return null;
  }

  public static void saveSettings() {
    byte[] data;
    setDataBuffer(data = new byte[45], 0);
    writeByte(6);
    writeByte(saveHeader);
    writeBool(false);
    writeByte(0);
    writeBool(soundEnabled);
    writeBool(vibrationOn);
    writeByte(levelsCleared);
    writeBool(tutorialShown);
    writeBool(shopOpened);
    writeShort(score);
    writeIntArray(upgrades, 0, 8);
    restoreDataBuffer();
    GameCanvas.writeRecord("settings", data);
  }

  public static void noop() {}

  public static void noopWithId(int unused) {}

  public static void noopWithFlag(int unused, boolean flag) {}

  public static final void noop2() {}

  static void setSoundFlag(int channel, int mode) {
    int target;
    boolean enabled;
    if (mode == 1) {
      target = channel;
      enabled = false;
    } else if (mode == 2) {
      target = channel;
      enabled = true;
    } else {
      if (mode != 0) {
        return;
      }
      if (channel == 0 || channel == 2) {
        target = channel;
        enabled = true;
      } else {
        if (channel != 1) {
          return;
        }
        target = channel;
        if (!soundEnabled) {
          enabled = true;
        } else {
          enabled = false;
        }
      }
    }
    setSoundEnabled(target, enabled);
    saveSettings();
  }

  private static void setSoundEnabled(int channel, boolean enabled) {
    if (channel != 0 && channel != 2) {
      if (channel == 1) {
        soundEnabled = enabled;
      }
      return;
    }
  }

  static void setControlsEnabled(boolean enabled) {
    if (enabled) {
      controlsEnabled = true;
      return;
    }
    controlsEnabled = false;
    if (player != null) {
      player.setAction(0);
    }
  }

  static void setPlayer(SpellCaster caster) {
    player = caster;
    if (caster != null) {
      prevX = player.getScaledX();
      prevY = player.getScaledY();
    }
  }

  static void spawnPlayer(int id) {
    if (player != null) {
      player.setAction(0);
    }
    setPlayer((SpellCaster) Actor.findActorByTypeAndId(id, 10));
    if (player != null) {
      player.setAction(0);
      initCameraTarget(player, 500);
    }
  }

  static void initCollisionGrid(int unused) {
    int columns = AnimationState.getColumns(2);
    int rows = AnimationState.getRows(2);
    collisionGrid = null;
    collisionGrid = new byte[columns][rows];
  }

  static void fillCollisionGrid(int unused) {
    for (int column = 0; column < collisionGrid.length; column++) {
      for (int row = 0; row < collisionGrid[column].length; row++) {
        int tile = AnimationState.getTile(3, column, row) & 0xff;
        int flags;
        switch (tile) {
          case 2:
            flags = 9;
            break;
          case 3:
            flags = 16;
            break;
          case 4:
            flags = 1;
            break;
          case 255:
            flags = 0;
            break;
          default:
            flags = 0;
            break;
        }
        collisionGrid[column][row] = (byte) flags;
      }
    }
  }

  static boolean isTileFlagSetAt(int x, int y) {
    return isTileFlagSet(x >> 3, y >> 3, 17);
  }

  static boolean isAreaBlocked(int x, int y, int unused) {
    if (!isTileFlagSet(x >> 3, y >> 3, 17) && !isTileFlagSet(x - 4 >> 3, y + 3 >> 3, 17)
        && !isTileFlagSet(x + 3 >> 3, y + 3 >> 3, 17) && !isTileFlagSet(x - 4 >> 3, y - 4 >> 3, 17)
        && !isTileFlagSet(x + 3 >> 3, y - 4 >> 3, 17)) {
      return false;
    }
    return true;
  }

  // Tiles outside the grid count as set
  static boolean isTileFlagSet(int column, int row, int flags) {
    if (collisionGrid != null && column < collisionGrid.length && column >= 0 && row < collisionGrid[column].length
        && row >= 0) {
      if ((collisionGrid[column][row] & flags) != 0) {
        return true;
      }
      return false;
    }
    return true;
  }

  static int toTileX(int value) {
    return value >> 3;
  }

  static int toPixelX(int value) {
    return value << 3;
  }

  // Slots 0-49 hold global scripts, 50-249 local ones
  public static void initScriptSlots() {
    localScriptCount = 0;
    globalScriptCount = 0;
    scriptSlots = new byte[250][];
    activeSlot = -1;
  }

  public static void clearLocalScripts() {
    for (int i = 50; i < 50 + localScriptCount; i++) {
      scriptSlots[i] = null;
    }
    localScriptCount = 0;
    activeSlot = -1;
  }

  public static void storeScript(int length, boolean global) {
    if (!global) {
      if (localScriptCount + 50 >= 250) {
        return;
      }
      scriptSlots[localScriptCount + 50] = new byte[length + 1];
      System.arraycopy(dataBytes, dataPos - 1, scriptSlots[localScriptCount + 50], 0, length + 1);
      localScriptCount++;
    } else {
      if (globalScriptCount >= 50) {
        return;
      }
      scriptSlots[globalScriptCount] = new byte[length + 1];
      System.arraycopy(dataBytes, dataPos - 1, scriptSlots[globalScriptCount], 0, length + 1);
      globalScriptCount++;
    }
    skipData(length);
  }

  public static void releaseScriptSlots() {
    scriptSlots = null;
    localScriptCount = 0;
    globalScriptCount = 0;
    activeSlot = -1;
  }

  public static int findScript(int id) {
    try {
      if (id >= 1000) {
        if (globalScriptCount < 0) {
          return -1;
        }
        for (int i = 0; i < globalScriptCount; i++) {
          if (scriptSlots[i] != null && GameCanvas.readInt16(scriptSlots[i], 1) == id) {
            return i;
          }
        }
        return -1;
      }
      if (localScriptCount < 0) {
        return -1;
      }
      for (int i = 50; i < 50 + localScriptCount; i++) {
        if (scriptSlots[i] != null && GameCanvas.readInt16(scriptSlots[i], 1) == id) {
          return i;
        }
      }
      return -1;
    } catch (Exception exception) {
      exception.printStackTrace();
      return -1;
    }
  }

  public static int mapStageIndex(int id) {
    if (id < stageSkip[0]) {
      return id;
    }
    if (stageSkip.length > 1) {
      int i = 1;
      for (; i < stageSkip.length && id - stageSkip[i - 1] - 1 >= 0; id -= stageSkip[i - 1] + 1, i++) {}
      return id + 157 + 1;
    }
    return id;
  }

  private static void initMessageQueue() {
    actionTypes = new int[15];
    for (int i = 0; i < actionTypes.length; i++) {
      actionTypes[i] = -1;
    }
    actionTargets = new int[15];
    actionStates = new int[15];
    actionStamps = new int[15];
    queueHead = 0;
    queueTail = 0;
    queueStatus = 0;
    selectionIds = null;
    queueHeight = 0;
    queueWidth = 0;
    queueCurHeight = 0;
    queueCurWidth = 0;
    if (sprites[3] != null) {
      (triggerBoxA = new AnimationState()).setSprite(sprites[3]);
      triggerBoxA.setAnimation(13, -1);
    }
    if (sprites[15] != null) {
      (triggerBoxB = new AnimationState()).setSprite(sprites[15]);
    }
  }

  public static int queueAction(int textId, int scriptId, int actionState, int stamp) {
    // The queue is full when the tail has caught up with a shown entry
    if (!(queueTail == queueHead && isChoiceActive()) && textId >= 0) {
      int slot = queueTail;
      actionTypes[queueTail] = mapStageIndex(textId);
      actionTargets[queueTail] = scriptId;
      actionStates[queueTail] = actionState;
      actionStamps[queueTail] = stamp;
      setControlsEnabled(false);
      queueTail = (queueTail + 1) % 15;
      if (!isChoiceActive()) {
        tryStartQueuedAction();
      }
      return slot;
    }
    return -1;
  }

  private static void tryStartQueuedAction() {
    if (!(queueTail == queueHead && !isChoiceActive()) && actionTypes != null && actionTypes[queueHead] >= 0) {
      queueStatus = 1;
      drawDialog(true);
      queueCurHeight = 0;
      queueCurWidth = queueWidth;
    }
  }

  public static boolean isChoiceActive() {
    if (queueStatus != 0 && actionTypes != null && actionTypes[queueHead] >= 0) {
      return true;
    }
    return false;
  }

  private static void drawDialogFrame(int unused, int y, int width, int height) {
    GameCanvas.setClip(GameCanvas.screenGraphics, 0, y, width, height);
    if (!useAlphaBlend) {
      GameCanvas.screenGraphics.setColor(-16777216);
      GameCanvas.screenGraphics.fillRect(0, y, width, height - 1);
    } else {
      GameCanvas.setSolidColor(-1073741824);
      GameCanvas.fillSolidRect(GameCanvas.screenGraphics, 0, y, width, height - 1);
    }
    GameCanvas.screenGraphics.setColor(-1);
    GameCanvas.drawOutline(0, y, width, 0);
    GameCanvas.drawOutline(0, y + height - 1, width, 0);
  }

  // With measureOnly set, only the target size of the dialog box is computed
  private static void drawDialog(boolean measureOnly) {
    if (!isChoiceActive()) {
      return;
    }
    if (!measureOnly && (queueWidth != queueCurWidth || queueHeight != queueCurHeight)) {
      int centerY = hasSelection() ? 155 : 168;
      drawDialogFrame(0, centerY - queueCurHeight / 2, queueCurWidth, queueCurHeight);
      return;
    }
    if (hasSelection()) {
      String question = GameCanvas.getString(actionTypes[queueHead]);
      short[] wrapped;
      short[] questionLines = new short[(wrapped = sprites[6].wrapText(question, 135)).length];
      System.arraycopy(wrapped, 0, questionLines, 0, wrapped.length);
      int questionHeight = questionLines[0] * (sprites[6].getSpacing() + sprites[6].getPadding())
          - sprites[6].getPadding();
      int boxHeight = 0 + (questionHeight + 10);
      String[] options = new String[selectionIds.length];
      short[][] optionLines = new short[selectionIds.length][];
      int[] optionHeights = new int[selectionIds.length];
      for (int i = 0; i < selectionIds.length; i++) {
        options[i] = GameCanvas.getString(selectionIds[i]);
        short[] lines = sprites[6].wrapText(options[i], 130);
        optionLines[i] = new short[lines.length];
        System.arraycopy(lines, 0, optionLines[i], 0, lines.length);
        optionHeights[i] = optionLines[i][0] * (sprites[6].getSpacing() + sprites[6].getPadding())
            - sprites[6].getPadding();
        boxHeight += optionHeights[i] + 5;
      }
      boxHeight += 20;
      if (boxHeight < 100) {
        boxHeight = 100;
      }
      if (!measureOnly) {
        int top = 155 - boxHeight / 2;
        drawDialogFrame(0, top, 176, boxHeight);
        int textY = top + 10;
        sprites[6].setPalette(1);
        sprites[6].drawTextWithWidths(GameCanvas.screenGraphics, question, questionLines, 35, textY, 0, -1, 20, -1);
        int lineY = textY + (questionHeight + 10);
        for (int i = 0; i < selectionIds.length; i++) {
          int optionY = lineY + optionHeights[i] / 2;
          if (i == selectedOption) {
            GameCanvas.screenGraphics.setColor(16776960);
            GameCanvas.screenGraphics.fillTriangle(36, optionY - 2, 36, optionY + 2, 40, optionY);
            sprites[6].setPalette(1);
          } else {
            sprites[6].setPalette(0);
          }
          sprites[6].drawTextWithWidths(GameCanvas.screenGraphics, options[i], optionLines[i], 40, optionY, 0, -1, 6, -1);
          lineY += optionHeights[i] + 5;
        }
        if (triggerBoxA != null) {
          triggerBoxA.setPosition(169, top + boxHeight - 5 + 4);
          triggerBoxA.draw();
        }
        GameCanvas.setClip(GameCanvas.screenGraphics, 0, 0, 176, 220);
        if (triggerBoxB != null) {
          triggerBoxB.setPosition(176, top);
          triggerBoxB.draw();
        }
        return;
      }
      queueWidth = 176;
      queueHeight = boxHeight;
    } else {
      String text = GameCanvas.getString(actionTypes[queueHead]);
      sprites[6].setPalette(1);
      short[] lines;
      int boxHeight;
      if ((boxHeight = (lines = sprites[6].wrapText(text, 146))[0]
          * (sprites[6].getSpacing() + sprites[6].getPadding()) - sprites[6].getPadding() + 20) < 86) {
        boxHeight = 86;
      }
      if (measureOnly) {
        queueWidth = 176;
        queueHeight = boxHeight;
        return;
      }
      int top = 168 - boxHeight / 2;
      if (useAlphaBlend) {
        GameCanvas.setSolidColor(1073741824);
        GameCanvas.fillSolidRect(GameCanvas.screenGraphics, 0, 0, 176, 220);
      }
      drawDialogFrame(0, top, 176, boxHeight);
      sprites[6].setPalette(1);
      sprites[6].drawTextWithWidths(GameCanvas.screenGraphics, text, lines, 88, 168, 0, -1, 3, -1);
      if (triggerBoxA != null) {
        triggerBoxA.setPosition(169, top + boxHeight - 5 + 4);
        triggerBoxA.draw();
      }
      GameCanvas.setClip(GameCanvas.screenGraphics, 0, 0, 176, 220);
    }
  }

  // queueStatus: 1 = opening, 2 = shown, 3 = closing
  private static void advanceQueuedAction() {
    if (!isChoiceActive()) {
      tryStartQueuedAction();
      return;
    }
    if (queueStatus == 1) {
      if (queueCurHeight < queueHeight) {
        queueCurHeight += queueHeight / 3;
        queueCurHeight = Math.min(queueHeight, queueCurHeight);
      }
      if (queueCurHeight >= queueHeight) {
        queueStatus = 2;
        return;
      }
    } else if (queueStatus == 3) {
      if (queueCurHeight > 0) {
        queueCurHeight = Math.max(0, queueCurHeight - queueHeight / 3);
      }
      if (queueCurHeight <= 0) {
        if (hasSelection()) {
          int chosen = selectedOption;
          selectionIds = null;
          selectedOption = -1;
          if (chosen == choiceConfirmOption) {
            if (choiceConfirmScript > 0) {
              if (isLevelActive()) {
                endStage(activeChunk);
              }
              StageLoader.runEvent(findScript(choiceConfirmScript));
            }
          } else if (choiceOtherScript > 0) {
            if (isLevelActive()) {
              endStage(activeChunk);
            }
            StageLoader.runEvent(findScript(choiceOtherScript));
          }
        }
        setControlsEnabled(true);
        queueStatus = 0;
        actionTypes[queueHead] = -1;
        if (actionTargets[queueHead] > 0) {
          StageLoader.runEvent(findScript(actionTargets[queueHead]));
        }
        actionTargets[queueHead] = -1;
        actionStates[queueHead] = -1;
        actionStamps[queueHead] = -1;
        queueHeight = 0;
        queueWidth = 0;
        queueCurHeight = 0;
        queueCurWidth = 0;
        queueHead = (queueHead + 1) % 15;
        tryStartQueuedAction();
        redrawNeeded = true;
        return;
      }
    } else if (queueStatus == 2) {
      if (triggerBoxA != null) {
        triggerBoxA.update(GameCanvas.frameDeltaMs);
      }
      if (triggerBoxB != null) {
        triggerBoxB.update(GameCanvas.frameDeltaMs);
      }
      if (hasSelection()) {
        if (!GameCanvas.isKeyPressed(8) && !GameCanvas.isKeyPressed(1)) {
          if (GameCanvas.isKeyPressed(14) || GameCanvas.isKeyPressed(2)) {
            selectedOption = (selectedOption + 1) % selectionIds.length;
          }
        } else {
          selectedOption = (selectedOption - 1 + selectionIds.length) % selectionIds.length;
        }
        if (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11)) {
          GameCanvas.clearKeyState();
          queueStatus = 3;
        }
        return;
      }
      if (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11)) {
        queueStatus = 3;
        GameCanvas.clearKeyState();
        return;
      }
    } else {
      System.out.println(new StringBuffer().append("").append(queueStatus).toString());
    }
  }

  private static boolean hasSelection() {
    if (selectionIds != null && choiceSlot == queueHead) {
      return true;
    }
    return false;
  }

  public static int queueSelection(int textId, int actionState, int stamp, int[] ids, int count, int confirmOption,
      int confirmScript, int otherScript) {
    int slot;
    if ((slot = queueAction(textId, -1, actionState, stamp)) >= 0) {
      if (selectionIds == null || selectionIds.length != count) {
        selectionIds = new int[count];
      }
      for (int i = 0; i < count; i++) {
        selectionIds[i] = mapStageIndex(ids[i]);
      }
      choiceConfirmOption = confirmOption;
      choiceConfirmScript = confirmScript;
      choiceOtherScript = otherScript;
      choiceSlot = slot;
      selectedOption = 0;
    }
    return slot;
  }

  public static void showStageText(int id, int duration) {
    if (id >= 0) {
      showMessage(GameCanvas.getString(id + 158), duration, null, -1);
    }
  }

  public static void showText(String text, int duration) {
    showMessage(text, duration, null, -1);
  }

  public static void showMessage(String text, int duration, Sprite icon, int animation) {
    if (text == null) {
      return;
    }
    messageText = text;
    messageTimer = duration;
    if (icon != null && animation >= 0) {
      (messageAnim = new AnimationState()).setSprite(icon);
      messageAnim.setAnimation(animation, -1);
      return;
    }
    messageAnim = null;
  }

  public static void clearMessage() {
    messageText = null;
    messageTimer = 0;
    messageAnim = null;
    redrawNeeded = true;
  }

  public static boolean hasMessage() {
    if (messageText != null) {
      return true;
    }
    return false;
  }

  private static void drawMessageBox() {
    if (!hasMessage()) {
      return;
    }
    int minHeight = 0;
    int textX = 88;
    int wrapWidth = 152;
    int anchor = 3;
    if (messageAnim != null) {
      minHeight = 38;
      textX = 52;
      wrapWidth = 112;
      anchor = 6;
    }
    sprites[6].setPalette(1);
    short[] lines = sprites[6].wrapText(messageText, wrapWidth);
    int textHeight = (sprites[6].getPadding() + sprites[6].getSpacing()) * lines[0];
    int boxHeight = Math.max(textHeight, minHeight);
    boxHeight += 4;
    GameCanvas.setClip(GameCanvas.screenGraphics, 10, 27, 156, boxHeight);
    if (useAlphaBlend) {
      GameCanvas.setSolidColor(2130706432);
      GameCanvas.fillSolidRect(GameCanvas.screenGraphics, 10, 27, 155, boxHeight - 1);
    }
    GameCanvas.screenGraphics.setColor(-1);
    GameCanvas.drawOutline(10, 27, 155, boxHeight - 1);
    sprites[6].drawTextWithWidths(GameCanvas.screenGraphics, messageText, lines, textX, 27 + boxHeight / 2, 0, -1, anchor, -1);
    if (messageAnim != null) {
      int frame = messageAnim.sprite.getFrameId(messageAnim.getAnimId(), 0);
      int[] bounds = new int[4];
      messageAnim.sprite.measure(bounds, frame, 0, 0, 0);
      messageAnim.sprite.drawFrame(GameCanvas.screenGraphics, frame, 31 - (bounds[2] + bounds[0]) / 2,
          48 - (bounds[3] + bounds[1]) / 2 + 1, 0, 0, 0);
    }
    GameCanvas.setClip(GameCanvas.screenGraphics, 0, 0, 176, 220);
  }

  private static void updateMessageTimer() {
    if (!hasMessage()) {
      return;
    }
    if ((messageTimer -= frameDelta) <= 0) {
      clearMessage();
    }
  }

  static void startFade(int type, int barHeight, int duration) {
    fadePhase = 0;
    fadeTimer = duration;
    fadeType = type;
    fadeBarHeight = barHeight;
    fadeDuration = duration;
    if (fadeType == 0) {
      fadeBarHeight = 0;
      fadeTimer = 0;
      fadeDuration = 1;
    }
  }

  static boolean isFading() {
    if (fadePhase == 0) {
      return true;
    }
    return false;
  }

  static void updateFade() {
    if (fadePhase == 0 && (fadeTimer -= frameDelta) <= 0) {
      fadePhase = 1;
    }
  }

  private static void resetFade() {
    fadePhase = -1;
    fadeTimer = 0;
    fadeType = 0;
    fadeBarHeight = 0;
    fadeDuration = 1;
  }

  private static int mapSpriteSlot(int id) {
    int slot = -1;
    if (id >= 18 && id <= 30) {
      slot = id + 0 - 18;
    } else if (id >= 0 && id <= 5) {
      slot = id + 13;
    } else if (id >= 11 && id <= 14) {
      slot = id + 19 - 11;
    } else if (id >= 15 && id <= 17) {
      slot = id + 23 - 15;
    }
    return slot;
  }

  static void setHudSprite(int id, Sprite sprite) {
    if (hudSprites == null) {
      return;
    }
    int slot;
    if ((slot = mapSpriteSlot(id)) >= 0 && slot < hudSprites.length) {
      hudSprites[slot] = sprite;
    }
  }

  static void clearHudSprite(int id) {
    if (hudSprites == null) {
      return;
    }
    int slot;
    if ((slot = mapSpriteSlot(id)) >= 0 && slot < hudSprites.length && hudSprites[slot] != null) {
      hudSprites[slot] = null;
    }
  }

  static void queueAllActors() {
    for (int i = 0; i < 2; i++) {
      for (Actor actor = Actor.actorLists[i]; actor != null; actor = actor.next) {
        queueActor(actor);
      }
    }
  }

  private static void queueActor(Actor actor) {
    if (actor != null && actorCount < actorList.length) {
      actorList[actorCount++] = actor;
    }
  }

  static boolean isLevelActive() {
    if (activeChunk >= 0) {
      return true;
    }
    return false;
  }

  static void resetStageData() {
    for (int i = 0; i < actorCount; i++) {
      actorList[i] = null;
    }
    actorCount = 1;
    for (int i = 0; i < hudSprites.length; i++) {
      hudSprites[i] = null;
    }
    chunkData = null;
    entryStart = null;
    entryDone = null;
    entryLength = null;
    entryProgress = null;
    entryType = null;
    entryFlags = null;
    entryActorIdx = null;
    entryEnd = null;
    entryCounter = null;
    entryTimer = null;
    chunkIds = null;
    chunkSizes = null;
    activeChunk = -1;
    resetFade();
    lastActor = null;
    inTimeline = false;
  }

  static void loadStageData(byte[] data) {
    if (data != null) {
      chunkData = data;
      setDataBuffer(data, 0);
      chunkIds = new short[chunkCount = readUnsignedByte()];
      chunkSizes = new byte[chunkCount];
      entryCount = 0;
      for (int i = 0; i < chunkCount; i++) {
        chunkIds[i] = readShort();
        chunkSizes[i] = readByte();
        entryCount += chunkSizes[i];
      }
      entryStart = new short[entryCount];
      entryDone = new boolean[entryCount];
      entryLength = new short[entryCount];
      entryProgress = new int[entryCount];
      entryType = new byte[entryCount];
      entryFlags = new int[entryCount];
      entryActorIdx = new int[entryCount];
      entryEnd = new int[entryCount];
      entryCounter = new int[entryCount];
      entryTimer = new int[entryCount];
      for (int i = 0; i < entryCount; i++) {
        entryStart[i] = (short) dataPos;
        entryType[i] = readByte();
        entryFlags[i] = readByte();
        if (entryType[i] == 2 || entryType[i] == 3) {
          skipData(2);
        }
        short sections = readShort();
        for (int j = 0; j < sections; j++) {
          skipData(2);
          byte commands = readByte();
          for (int k = 0; k < commands; k++) {
            StageLoader.skipEvent(readUnsignedByte());
          }
        }
        entryLength[i] = (short) (dataPos - entryStart[i]);
      }
      restoreDataBuffer();
    }
    for (int id = 18; id <= 30; id++) {
      setHudSprite(id, sprites[id]);
    }
    activeChunk = -1;
    fadePhase = -1;
    fadeTimer = 0;
    cutsceneSkippable = false;
    lastActor = null;
    inTimeline = false;
  }

  private static void resetEntry(int entry) {
    if (entry < entryCount && entry >= 0) {
      entryDone[entry] = false;
      entryCounter[entry] = 0;
      entryTimer[entry] = 0;
      entryEnd[entry] = -1;
      entryProgress[entry] = 0;
      if (entryActorIdx[entry] >= 0 && actorList[entryActorIdx[entry]] != null) {
        actorList[entryActorIdx[entry]].setFlag(256, false);
        if (actorList[entryActorIdx[entry]].hasFlag(512)) {
          actorList[entryActorIdx[entry]].unlink();
          actorList[entryActorIdx[entry]] = null;
        }
      }
    }
  }

  static int findChunkIndex(int id) {
    for (int i = 0; i < chunkCount; i++) {
      if (chunkIds[i] == id) {
        return i;
      }
    }
    return -1;
  }

  static int getChunkOffset(int index) {
    if (index < chunkCount && index >= 0) {
      int offset = 0;
      for (int i = 0; i < index; i++) {
        offset += chunkSizes[i];
      }
      return offset;
    }
    return -1;
  }

  static boolean tryEnterStage(int chunk) {
    return loadStage(chunk, 0, false, false);
  }

  static boolean loadStage(int chunk, int repeat, boolean immediate, boolean loop) {
    if (chunk >= 0 && !inTimeline) {
      if (repeat < 0) {
        repeat = 0;
      }
      endStage(activeChunk);
      activeChunk = chunk;
      immediateMode = immediate;
      loopMode = loop;
      lastActor = null;
      cutsceneSkippable = false;
      int offset;
      if ((offset = getChunkOffset(activeChunk)) >= 0) {
        fadePhase = -1;
        if (!immediateMode) {
          setControlsEnabled(false);
        }
        for (int i = 0; i < chunkSizes[activeChunk]; i++) {
          int entry = offset + i;
          if (entry < entryCount && entry >= 0) {
            resetEntry(entry);
            entryDone[entry] = true;
            setDataBuffer(chunkData, entryStart[entry] + 2);
            switch (entryType[entry]) {
              case 2: {
                // Take over an existing actor
                short actorId = readShort();
                int found = -1;
                for (int j = 0; j < actorCount; j++) {
                  if (actorList[j] != null && actorList[j].actorId == actorId) {
                    found = j;
                    break;
                  }
                }
                entryActorIdx[entry] = found;
                actorList[entryActorIdx[entry]].setFlag(256, true);
                break;
              }
              case 3: {
                // Create a temporary actor from a sprite slot
                short spriteSlot = readShort();
                entryActorIdx[entry] = actorCount;
                int[] params = {0, 0, 0};
                if (hudSprites[spriteSlot] == sprites[23]) {
                  params[2] = 999;
                }
                Actor actor;
                (actor = Actor.createActor(14, params)).setSprite(hudSprites[spriteSlot]);
                actor.setFlag(512, true);
                actor.setFlag(256, true);
                actor.enable();
                queueActor(actor);
                break;
              }
              default:
                break;
            }
            skipData(2);
            entryEnd[entry] = dataPos;
            if (loop) {
              entryFlags[entry] |= 2;
            } else {
              entryFlags[entry] &= ~2;
            }
            restoreDataBuffer();
          }
        }
        inTimeline = repeat > 0;
        int savedDelta = frameDelta;
        frameDelta = 62;
        for (int i = 0; i < chunkSizes[activeChunk]; i++) {
          int remaining = repeat * 100;
          do {
            StageLoader.runTrack(offset + i, activeChunk);
          } while ((remaining -= frameDelta) > frameDelta);
        }
        frameDelta = savedDelta;
        inTimeline = false;
        return true;
      }
    }
    return false;
  }

  static void endStage(int chunk) {
    int offset;
    if (chunk >= 0 && (offset = getChunkOffset(chunk)) != -1) {
      for (int i = 0; i < chunkSizes[chunk]; i++) {
        resetEntry(offset + i);
      }
    }
    if (!immediateMode) {
      setControlsEnabled(true);
    }
    activeChunk = -1;
    initCameraTarget(player, 500);
    immediateMode = true;
    loopMode = false;
    cutsceneSkippable = false;
    resetFade();
  }

  static boolean isStageReady(int chunk) {
    int offset;
    if (chunk != -1 && (offset = getChunkOffset(chunk)) != -1) {
      for (int i = 0; i < chunkSizes[chunk]; i++) {
        if (entryDone[offset + i] && entryEnd[offset + i] != -1 && (entryFlags[offset + i] & 4) == 0) {
          return false;
        }
      }
    }
    return true;
  }

  static void setActorPosition(Actor actor, int x, int y) {
    if (actor != null) {
      actor.setPixelPos(x, y);
      if (actor == player) {
        prevX = player.getScaledX();
        prevY = player.getScaledY();
      }
    }
  }

  static void setActorAnimation(Actor actor, int animation) {
    if (actor != null) {
      if (actor.anim == null) {
        return;
      }
      actor.anim.setAnimation(animation, -1);
    }
  }

  static void setActorFlag(Actor actor, int flags, boolean set) {
    if (actor == null) {
      return;
    }
    if (set) {
      if (actor.anim != null && (flags & 1) != 0) {
        actor.anim.flip |= 2;
        actor.setDirection(4112);
      }
      if ((flags & 0x800000) != 0) {
        actor.setFlag(64, true);
        return;
      }
    } else {
      if (actor.anim != null && (flags & 1) != 0) {
        actor.anim.flip &= ~2;
        actor.setDirection(8256);
      }
      if ((flags & 0x800000) != 0) {
        actor.setFlag(64, false);
      }
    }
  }

  static boolean runScriptById(int id) {
    int index;
    if ((index = findScript(id)) < 0) {
      return false;
    }
    try {
      int type = GameCanvas.readUnsignedByteAt(scriptSlots[index], 0);
      if (inTimeline && (type == 63 || type == 64)) {
        return false;
      }
      StageLoader.runEvent(index);
      if (type == 62) {
        return true;
      }
      return false;
    } catch (Exception exception) {
      exception.printStackTrace();
      return false;
    }
  }

  private static void resetPrompt() {
    promptKeys = null;
    promptElapsed = 0;
    promptDuration = 0;
    promptSuccessScript = -1;
    promptFailScript = -1;
    promptState = 0;
    promptAnims = null;
    promptCursor = -1;
    promptFlag = -1;
    promptDone = true;
  }

  // Key prompt with up to three keys that must be pressed within the duration
  public static void startPrompt(int key1, int key2, int key3, int duration, int successScript, int failScript,
      int unused) {
    (promptKeys = new int[3])[0] = key1;
    promptKeys[1] = key2;
    promptKeys[2] = key3;
    promptElapsed = 0;
    promptDuration = duration;
    promptSuccessScript = successScript;
    promptFailScript = failScript;
    promptState = 1;
    promptAnims = new AnimationState[3];
    promptCursor = 0;
    promptFlag = 0;
    for (int i = 0; i < 3; i++) {
      if (promptKeys[i] != 0) {
        int animation;
        switch (promptKeys[i]) {
          case 1:
            animation = 16;
            break;
          case 2:
            animation = 19;
            break;
          case 3:
          case 13:
          case 32:
            animation = 22;
            break;
          case 4:
            animation = 25;
            break;
          case 5:
          case 15:
          case 34:
            animation = 28;
            break;
          case 6:
          case 17:
          case 36:
            animation = 31;
            break;
          case 7:
          case 16:
          case 35:
            animation = 34;
            break;
          case 8:
            animation = 37;
            break;
          case 9:
          case 14:
          case 33:
            animation = 40;
            break;
          case 10:
            animation = 43;
            break;
          default:
            animation = -1;
            break;
        }
        if (animation >= 0) {
          promptAnims[i] = new AnimationState();
          promptAnims[i].setSprite(sprites[23]);
          promptAnims[i].setAnimation(animation, -1);
        }
      }
    }
    setControlsEnabled(false);
    promptDone = false;
  }

  private static void finishPrompt() {
    promptElapsed = 0;
    promptDuration = 0;
    promptKeys = null;
    promptAnims = null;
    promptCursor = -1;
    if (promptState == 3) {
      StageLoader.runEvent(findScript(promptSuccessScript));
    } else if (promptState == 4) {
      StageLoader.runEvent(findScript(promptFailScript));
    }
    promptState = 0;
    promptDone = true;
  }

  private static boolean isPromptActive() {
    if (promptState != 0) {
      return true;
    }
    return false;
  }

  // promptState: 1 = started, 2 = waiting for keys, 3 = succeeded, 4 = failed
  private static void updatePrompt() {
    if (!isPromptActive()) {
      return;
    }
    if (player.isDepleted()) {
      promptState = 0;
      finishPrompt();
      return;
    }
    if (promptAnims != null) {
      for (int i = 0; i < 3; i++) {
        if (promptAnims[i] != null) {
          AnimationState anim = promptAnims[i];
          if (!immediateMode) {
            anim.update(frameDelta * 10 / 16);
          } else {
            anim.update(frameDelta);
          }
        }
      }
    }
    switch (promptState) {
      case 0:
        return;
      case 1:
        promptState = 2;
        return;
      case 2: {
        promptElapsed += GameCanvas.frameDeltaMs;
        boolean pressed;
        switch (promptKeys[promptCursor]) {
          case 1:
            pressed = GameCanvas.isKeyPressed(6);
            break;
          case 2:
            pressed = GameCanvas.isKeyPressed(7);
            break;
          case 3:
            pressed = GameCanvas.isKeyPressed(8);
            break;
          case 4:
            pressed = GameCanvas.isKeyPressed(9);
            break;
          case 5:
            pressed = GameCanvas.isKeyPressed(10);
            break;
          case 6:
            pressed = GameCanvas.isKeyPressed(11);
            break;
          case 7:
            pressed = GameCanvas.isKeyPressed(12);
            break;
          case 8:
            pressed = GameCanvas.isKeyPressed(13);
            break;
          case 9:
            pressed = GameCanvas.isKeyPressed(14);
            break;
          case 10:
            pressed = GameCanvas.isKeyPressed(15);
            break;
          case 11:
            pressed = GameCanvas.isKeyPressed(16);
            break;
          case 12:
            pressed = GameCanvas.isKeyPressed(17);
            break;
          case 13:
            pressed = GameCanvas.isKeyPressed(1);
            break;
          case 14:
            pressed = GameCanvas.isKeyPressed(2);
            break;
          case 15:
            pressed = GameCanvas.isKeyPressed(3);
            break;
          case 16:
            pressed = GameCanvas.isKeyPressed(4);
            break;
          case 17:
            pressed = GameCanvas.isKeyPressed(5);
            break;
          case 32:
            pressed = GameCanvas.isKeyPressed(8) || GameCanvas.isKeyPressed(1);
            break;
          case 33:
            pressed = GameCanvas.isKeyPressed(14) || GameCanvas.isKeyPressed(2);
            break;
          case 34:
            pressed = GameCanvas.isKeyPressed(10) || GameCanvas.isKeyPressed(3);
            break;
          case 35:
            pressed = GameCanvas.isKeyPressed(12) || GameCanvas.isKeyPressed(4);
            break;
          case 36:
            pressed = GameCanvas.isKeyPressed(11) || GameCanvas.isKeyPressed(5);
            break;
          default:
            pressed = false;
            break;
        }
        if (pressed) {
          if (promptAnims[promptCursor] != null) {
            promptAnims[promptCursor].setAnimation(promptAnims[promptCursor].getAnimId() + 1, 1);
          }
          int next = -1;
          for (int i = promptCursor + 1; i < 3; i++) {
            if (promptKeys[i] != 0) {
              next = i;
              break;
            }
          }
          if (next < 0) {
            promptState = 3;
          } else {
            promptElapsed = 0;
            promptCursor = next;
          }
          GameCanvas.clearKeyState();
          return;
        }
        if (promptElapsed >= promptDuration) {
          for (int i = promptCursor; i < 3; i++) {
            if (promptAnims[i] != null) {
              promptAnims[i].setAnimation(promptAnims[i].getAnimId() + 2, 1);
            }
          }
          promptState = 4;
          return;
        }
        break;
      }
      case 3:
      case 4:
        if (promptAnims != null && (promptAnims[promptCursor] == null || promptAnims[promptCursor].isFinished())) {
          promptAnims = null;
        }
        if (promptFlag == 0) {
          promptDone = true;
        }
        if (promptDone && promptAnims == null) {
          finishPrompt();
        }
        break;
      default:
        break;
    }
  }

  public static boolean selectOption(int successChunk, int successRepeat, int failChunk, int failRepeat) {
    if (promptDone) {
      return false;
    }
    boolean started = false;
    if (3 == promptState) {
      started = loadStage(findChunkIndex(successChunk), successRepeat, false, false);
    } else if (4 == promptState) {
      started = loadStage(findChunkIndex(failChunk), failRepeat, false, false);
    }
    promptDone = true;
    return started;
  }

  static void initDamageTimers() {
    GameCanvas.initTileCache();
    damageTimers = new int[3];
    blackoutTimer = 0;
    resetScreenFlash();
  }

  static void releaseDamageTimers() {
    damageTimers = null;
    blackoutTimer = 0;
    resetScreenFlash();
  }

  // Blinking frame around the screen while a damage timer runs
  private static void drawDamageFrame() {
    Graphics graphics = GameCanvas.screenGraphics;
    if (damageTimers != null) {
      for (int i = 0; i < 3; i++) {
        if (state == 4 && damageTimers[i] > 0 && System.currentTimeMillis() % 600L > 300L) {
          graphics.setColor(flashColors[i][0]);
          graphics.drawRect(0, 0, 175, 219);
          graphics.setColor(flashColors[i][1]);
          graphics.drawRect(1, 1, 173, 217);
          graphics.setColor(flashColors[i][2]);
          graphics.drawRect(2, 2, 171, 215);
          graphics.setColor(flashColors[i][3]);
          graphics.drawRect(3, 3, 169, 213);
        }
      }
    }
  }

  private static void updateTimers() {
    if (damageTimers != null) {
      for (int i = 0; i < 3; i++) {
        if (damageTimers[i] > 0) {
          damageTimers[i] -= GameCanvas.frameDeltaMs;
          if (damageTimers[i] <= 0) {
            damageTimers[i] = 0;
          }
        }
      }
    }
    if (blackoutTimer > 0 && (blackoutTimer -= GameCanvas.frameDeltaMs) <= 0) {
      blackoutTimer = 0;
    }
    if (screenFlashTimer > 0 && (screenFlashTimer -= GameCanvas.frameDeltaMs) <= 0) {
      screenFlashTimer = 0;
    }
  }

  public static void setDamageTimer(int duration, int index) {
    if (damageTimers == null) {
      return;
    }
    damageTimers[index] = duration;
  }

  public static boolean isBlackout() {
    if (blackoutTimer > 0) {
      return true;
    }
    return false;
  }

  public static void setBlackout(int duration) {
    if (duration == -1) {
      duration = Integer.MAX_VALUE;
    }
    blackoutTimer = duration;
  }

  public static void clearBlackout() {
    blackoutTimer = 0;
  }

  private static void clearScreen(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 176, 220);
  }

  private static void resetScreenFlash() {
    screenFlashTimer = 0;
    screenFlashColor = 16777215;
  }

  private static boolean isFlashing() {
    if (screenFlashTimer > 0) {
      return true;
    }
    return false;
  }

  public static void flashScreen(int duration, int color) {
    new StringBuffer().append("FlashScreen(").append(duration).append(",").append(Integer.toHexString(color))
        .append(")");
    if (duration == -1) {
      duration = Integer.MAX_VALUE;
    }
    screenFlashTimer = duration;
    screenFlashColor = color;
  }

  private static void fillScreen(Graphics graphics) {
    graphics.setColor(screenFlashColor);
    graphics.fillRect(0, 0, 176, 220);
  }

  private static void resetCamera() {
    cameraTarget = null;
    cameraMotion[6] = 0;
    if (player != null) {
      cameraX = player.getScaledX();
      cameraY = player.getScaledY();
    } else {
      cameraX = 0;
      cameraY = 0;
    }
    setCameraTarget((Actor) player);
  }

  public static void scrollTo(int x, int y) {
    setCamera(x << 8, y << 8);
  }

  public static void setCamera(int x, int y) {
    if (cameraFollows) {
      if (x < 0) {
        x = 0;
      } else if (GameCanvas.roundFixed(x) + 176 >= AnimationState.getLayerWidth(2)) {
        x = (AnimationState.getLayerWidth(2) - 176) << 8;
      }
      if (y < 0) {
        y = 0;
      } else if (GameCanvas.roundFixed(y) + 220 >= AnimationState.getLayerHeight(2)) {
        y = (AnimationState.getLayerHeight(2) - 220) << 8;
      }
    }
    cameraX = x;
    cameraY = y;
  }

  static void setCameraTarget(Actor target) {
    if (target != null) {
      cameraTarget = target;
      return;
    }
    cameraTarget = null;
  }

  static void initCameraTarget(Actor target, int unused) {
    if (target != null) {
      cameraTarget = target;
    }
  }

  private static void followCamera() {
    if (cameraTarget != null) {
      setCamera(cameraTarget.x - 22528, cameraTarget.y - 28160);
    }
    updateShake();
    clampCamera();
  }

  private static void clampCamera() {
    if (!cameraFollows) {
      return;
    }
    int left = GameCanvas.roundFixed(cameraX);
    int top = GameCanvas.roundFixed(cameraY);
    if (left > AnimationState.getLayerWidth(2) - 176) {
      left = AnimationState.getLayerWidth(2) - 176;
    }
    if (top > AnimationState.getLayerHeight(2) - 220) {
      top = AnimationState.getLayerHeight(2) - 220;
    }
    if (useBackdrop) {
      int backX;
      int backY;
      if (mapMode == 1) {
        backX = left / 3 % AnimationState.getLayerWidth(0);
        backY = top * AnimationState.getLayerHeight(0) / AnimationState.getLayerHeight(1);
      } else if (mapMode == 2) {
        backX = left * AnimationState.getLayerWidth(0) / AnimationState.getLayerWidth(1);
        backY = top * AnimationState.getLayerHeight(0) / AnimationState.getLayerHeight(1);
      } else if (mapMode == 3) {
        backX = left;
        backY = top;
        if (backX + 176 > AnimationState.getLayerWidth(0)) {
          backX = AnimationState.getLayerWidth(0) - 176;
        }
        if (backY + 220 > AnimationState.getLayerHeight(0)) {
          backY = AnimationState.getLayerHeight(0) - 220;
        }
      } else {
        backX = 0;
        backY = 0;
      }
      AnimationState.scrollLayer(0, backX, backY);
    }
    for (int layer = 1; layer <= 2; layer++) {
      if (sprites[layer + 7] != null) {
        AnimationState.scrollLayer(layer + 0, left, top);
      }
    }
  }

  static void startShake(int duration, int unused1, int unused2, int unused3) {
    cameraMotion[6] = duration;
    GameCanvas.nextRandom();
    cameraMotion[0] = 0 << 8;
    GameCanvas.nextRandom();
    cameraMotion[1] = 0 << 8;
    cameraMotion[4] = 1 << 8;
    cameraMotion[5] = 1 << 8;
    cameraMotion[2] = (cameraMotion[4] << 1) / 40;
    cameraMotion[3] = (cameraMotion[5] << 1) / 40;
  }

  static void stopShake() {
    cameraMotion[6] = 0;
  }

  // cameraMotion: 0-1 offset, 2-3 speed, 4-5 amplitude, 6 remaining time
  private static void updateShake() {
    if (cameraMotion[6] > 0) {
      int delta = frameDelta;
      cameraMotion[6] -= delta;
      if (cameraMotion[6] <= 0) {
        cameraMotion[6] = 0;
      }
      cameraMotion[0] += cameraMotion[2] * delta;
      if (Math.abs(cameraMotion[0]) > Math.abs(cameraMotion[4])) {
        if (cameraMotion[2] > 0) {
          cameraMotion[0] = cameraMotion[4];
        } else {
          cameraMotion[0] = -cameraMotion[4];
        }
        cameraMotion[2] = -cameraMotion[2];
      }
      cameraMotion[1] += cameraMotion[3] * delta;
      if (Math.abs(cameraMotion[1]) > Math.abs(cameraMotion[5])) {
        if (cameraMotion[3] > 0) {
          cameraMotion[1] = cameraMotion[5];
        } else {
          cameraMotion[1] = -cameraMotion[5];
        }
        cameraMotion[3] = -cameraMotion[3];
      }
      cameraX += cameraMotion[0];
      cameraY += cameraMotion[1];
    }
  }

  static void loadLayer(int layer, int param) {
    boolean enabled = false;
    for (int i = 0; i < enabledLayers.length; i++) {
      if (layer == enabledLayers[i]) {
        enabled = true;
        break;
      }
    }
    if (!enabled) {
      return;
    }
    int resource;
    if (layer == 0) {
      if (isEndless()) {
        return;
      }
      resource = 0 + farMap * 3;
    } else {
      resource = 6 + (mainMap - 2) * 9 + (layer - 1) * 3;
    }
    Sprite tiles = sprites[layer + 7];
    if (layer == 3) {
      tiles = null;
    }
    byte[] second = GameCanvas.readBytes(resource + 1);
    AnimationState.loadLayer(layer, GameCanvas.readBytes(resource + 0), second, GameCanvas.readBytes(resource + 2),
        tiles, param, 16, 0, 0);
  }

  public static int getMapWidth() {
    return AnimationState.getLayerWidth(2);
  }

  public static int getMapHeight() {
    return AnimationState.getLayerHeight(2);
  }

  private static void drawHealthBar() {
    if (player != null && (!isLevelActive() || fadePhase == -1)) {
      Sprite hud = sprites[15];
      int health = player.health;
      int maxHealth = player.params[3];
      int[] bounds = new int[4];
      hud.measure(bounds, 2, 0, 0, 0);
      int barWidth = bounds[2] - bounds[0];
      int barHeight = bounds[3] - bounds[1];
      int barX = bounds[0];
      int barY = bounds[1];
      hud.setPalette(0);
      hud.drawFrame(GameCanvas.screenGraphics, 1, 1, 1, 0, 0, 0);
      if (health * 100 < maxHealth * 30) {
        setDamageTimer(500, 0);
      }
      int fill = health * barWidth / maxHealth;
      GameCanvas.setClip(GameCanvas.screenGraphics, barX + 1, barY + 1, fill, barHeight);
      hud.drawFrame(GameCanvas.screenGraphics, 2, 1, 1, 0, 0, 0);
      GameCanvas.setClip(GameCanvas.screenGraphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      hud.setPalette(0);
      int[] energyBounds = new int[4];
      hud.measure(energyBounds, 3, 0, 0, 0);
      int energyWidth = energyBounds[2] - energyBounds[0];
      int energyHeight = energyBounds[3] - energyBounds[1];
      int energyX = energyBounds[0];
      int energyY = energyBounds[1];
      int energyFill = player.params[5] * energyWidth / player.params[4];
      GameCanvas.setClip(GameCanvas.screenGraphics, energyX + 1, energyY + 1, energyFill, energyHeight);
      hud.drawFrame(GameCanvas.screenGraphics, 3, 1, 1, 0, 0, 0);
      GameCanvas.setClip(GameCanvas.screenGraphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      hud.setPalette(0);
    }
  }

  public static void initStageTable() {
    stageSaves = new byte[22][];
  }

  // Stores the start script and the saved values of some actor types for a stage
  public static void saveStageState(int stage, boolean unused) {
    if (stage >= 0 && stage < 22) {
      if (stageSaves == null) {
        return;
      }
      stageSaves[stage] = new byte[100];
      new StringBuffer().append("\ufffd\ufffd\ufffd\ufffd\u00fd\ufffd\ufffd\ufffd\u03e2\ufffd\ufffdstage:")
          .append(stage);
      setDataBuffer(stageSaves[stage], 2);
      writeShort(activeSlot);
      for (Actor actor = Actor.actorLists[0]; actor != null; actor = actor.next) {
        switch (actor.type) {
          case 16:
          case 23:
          case 25:
          case 65:
            writeShort(actor.actorId);
            writeInt(actor.statusFlags);
            break;
          default:
            break;
        }
      }
      int end = dataPos;
      restoreDataBuffer();
      setDataBuffer(stageSaves[stage], 0);
      writeShort(end);
      restoreDataBuffer();
      return;
    }
  }

  public static byte[] buildSaveData() {
    if (stageSaves == null) {
      return null;
    }
    int size = 2;
    byte[] data = null;
    try {
      for (int i = 0; i < 22; i++) {
        if (stageSaves[i] != null) {
          size += GameCanvas.readInt16(stageSaves[i], 0) + 1;
        }
      }
      setDataBuffer(data = new byte[size], 0);
      writeShort(size);
      for (int i = 0; i < 22; i++) {
        if (stageSaves[i] != null) {
          writeByte(i);
          writeBytes(stageSaves[i], 0, GameCanvas.readInt16(stageSaves[i], 0));
        }
      }
    } catch (Exception exception) {
      exception.printStackTrace();
    }
    restoreDataBuffer();
    new StringBuffer().append("").append(size);
    return data;
  }

  public static void loadSaveData(byte[] data, int unused) {
    if (data == null) {
      return;
    }
    initStageTable();
    setDataBuffer(data, 3);
    short end = readShort();
    while (dataPos < end) {
      int stage = readUnsignedByte();
      stageSaves[stage] = new byte[100];
      short length = readShort();
      System.arraycopy(data, dataPos - 2, stageSaves[stage], 0, length);
      skipData(length - 2);
    }
    restoreDataBuffer();
  }

  // Stops the actor at camera walls and at the map border
  public static boolean clampToWalls(Actor actor, int targetX, int targetY, boolean unused) {
    boolean moved = false;
    int x = targetX;
    int y = targetY;
    for (Actor wall = Actor.actorLists[0]; wall != null; wall = wall.next) {
      if (wall.type == 18 && !wall.isDead() && !wall.isDisabled() && wall.params[2] != 0) {
        int sides = wall.params[2];
        int left = wall.getScaledX();
        int top = wall.getScaledY();
        int right = left + wall.params[0];
        int bottom = top + wall.params[1];
        boolean hit = false;
        if (x != prevX || y != prevY) {
          if ((sides & 1) != 0 && y > top && y < bottom && x > left && prevX <= left) {
            x = left;
            hit = true;
          }
          if ((sides & 2) != 0 && y > top && y < bottom && x < right && prevX >= right) {
            x = right;
            hit = true;
          }
          if ((sides & 4) != 0 && x > left && x < right && y > top && prevY <= top) {
            y = top;
            hit = true;
          }
          if ((sides & 8) != 0 && x > left && x < right && y < bottom && prevY >= bottom) {
            y = bottom;
            hit = true;
          }
          if (hit) {
            moved = true;
            actor.setTilePos(x, y);
          }
        }
      }
    }
    boolean clamped = false;
    int clampedX = targetX;
    int clampedY = targetY;
    if (targetX != prevX || targetY != prevY) {
      int maxX = 4 + AnimationState.getLayerWidth(2) - 4;
      int maxY = 4 + AnimationState.getLayerHeight(2) - 4;
      if (targetX < 4 && prevX >= 4) {
        clampedX = 4;
        clamped = true;
      }
      if (clampedX > maxX && prevX <= maxX) {
        clampedX = maxX;
        clamped = true;
      }
      if (targetY < 4 && prevY >= 4) {
        clampedY = 4;
        clamped = true;
      }
      if (clampedY > maxY && prevY <= maxY) {
        clampedY = maxY;
        clamped = true;
      }
      if (clamped) {
        moved = true;
        actor.setTilePos(clampedX, clampedY);
      }
    }
    prevX = actor.getScaledX();
    prevY = actor.getScaledY();
    return moved;
  }

  public static void initStageParams() {
    (stageParams = new int[30][])[0] = new int[0];
  }

  public static int[] getStageParams(int index) {
    if (index > 0 && index < 30) {
      return stageParams[index];
    }
    return null;
  }

  public static int getStageParam(int index, int param) {
    int[] params;
    if ((params = getStageParams(index)) == null) {
      return -1;
    }
    return params[param];
  }

  public static void setStageParams(int[] params, int index) {
    if (index >= 0 && index < stageParams.length) {
      stageParams[index] = new int[7];
      System.arraycopy(params, 0, stageParams[index], 0, 7);
      return;
    }
  }

  public static void initExtraData() {
    extraData = new int[20][];
  }

  public static void addExtraData(int[] values) {
    int free = -1;
    for (int i = 0; i < 20; i++) {
      if (extraData[i] == null) {
        free = i;
        break;
      }
    }
    if (free < 0) {
      return;
    }
    extraData[free] = new int[3];
    System.arraycopy(values, 0, extraData[free], 0, 3);
  }

  private static int nextStageIndex(int index) {
    if (stageLocked) {
      return -1;
    }
    if (index >= ControllerLayer.layerCount - 1) {
      return -1;
    }
    index++;
    return index;
  }

  static boolean isBossLevel() {
    if (findIndex(levelIndex) == 9) {
      return true;
    }
    return false;
  }

  public static void startMenuTransition(int stage, int param, boolean endless) {
    if (!endless && (stage < 0 || param <= 0)) {
      transitionTo(102);
      return;
    }
    stageNumber = stage;
    stageId = param;
    if (endless) {
      enterMode = 3;
    } else {
      enterMode = 2;
    }
    loadMode = 4;
    pendingState = 4;
    changeState(3);
  }

  static void initStatsArray() {
    statsArray = new int[14];
  }

  public static void resetRecordCount() {
    recordCount = 0;
  }

  public static boolean addRecord(int id, int x, int y, int value) {
    recordTable[recordCount << 2] = id;
    recordTable[(recordCount << 2) + 1] = x;
    recordTable[(recordCount << 2) + 2] = y;
    recordTable[(recordCount << 2) + 3] = value;
    recordCount++;
    return true;
  }

  public static int[] getRecordPos(int id) {
    if (id <= 0) {
      return null;
    }
    int[] position = new int[2];
    for (int i = 0; i < recordCount && i < 40; i++) {
      if (recordTable[i * 4] == id) {
        position[0] = recordTable[i * 4 + 1];
        position[1] = recordTable[i * 4 + 2];
        return position;
      }
    }
    return null;
  }

  public static int getRecordValue(int id) {
    if (id <= 0) {
      return -1;
    }
    for (int i = 0; i < recordCount && i < 40; i++) {
      if (recordTable[i * 4] == id) {
        return recordTable[i * 4 + 3];
      }
    }
    return -1;
  }

  private static boolean handleCheatKeys() {
    int key = GameCanvas.getLastPressedKey();
    if (state == 6 && key == keySeq1[keySeq1Pos]) {
      if (++keySeq1Pos == keySeq1.length) {
        keySeq1Pos = 0;
        levelsCleared = ControllerLayer.layerCount;
        ControllerLayer.focus(ControllerLayer.getLayer(ControllerLayer.finalStage), -1);
        showMessage(GameCanvas.getString(74), 3000, null, -1);
        saveSettings();
        return true;
      }
    } else if (key != -1) {
      keySeq1Pos = 0;
    }
    if (state == 4 && key == keySeq2[keySeq2Pos]) {
      if (++keySeq2Pos == keySeq2.length) {
        keySeq2Pos = 0;
        invincible = !invincible;
        return true;
      }
    } else if (key != -1) {
      keySeq2Pos = 0;
    }
    if (state == 4 && key == keySeq3[keySeq3Pos]) {
      if (++keySeq3Pos == keySeq3.length) {
        keySeq3Pos = 0;
        noClip = !noClip;
        return true;
      }
    } else if (key != -1) {
      keySeq3Pos = 0;
    }
    if (key == keySeq4[keySeq4Pos]) {
      if (++keySeq4Pos == keySeq4.length) {
        keySeq4Pos = 0;
        showFps = !showFps;
        return true;
      }
    } else if (key != -1) {
      keySeq4Pos = 0;
    }
    if (state == 4 && key == keySeq5[keySeq5Pos]) {
      if (++keySeq5Pos == keySeq5.length) {
        keySeq5Pos = 0;
        transitionTo(102);
        return true;
      }
    } else if (key != -1) {
      keySeq5Pos = 0;
    }
    if (state == 4 && key == keySeq6[keySeq6Pos]) {
      if (++keySeq6Pos == keySeq6.length) {
        keySeq6Pos = 0;
        stageLocked = !stageLocked;
        transitionTo(102);
        return true;
      }
    } else if (key != -1) {
      keySeq6Pos = 0;
    }
    return false;
  }

  GameScreen2(Object owner, Object display) {
    super(owner, display);
    GameCanvas.mapKey(false, 50, 8);
    GameCanvas.mapKey(false, 52, 10);
    GameCanvas.mapKey(false, 54, 12);
    GameCanvas.mapKey(false, 56, 14);
    GameCanvas.mapKey(false, 53, 11);
    if ((gameVariant & 0xff) == 22) {
      GameCanvas.mapKey(false, 55, 13);
      GameCanvas.mapKey(false, 57, 15);
      GameCanvas.mapKey(false, 42, 6);
    }
    state = 1;
    nextState = -1;
    stateChanged = false;
    needsInit = true;
    tickCount = 0;
    totalTime = 0;
    String variant = "";
    String region = "";
    tableOverride = null;
    if (variant.equals("")) {
      gameVariant |= 1;
    } else if (variant.equals("")) {
      gameVariant |= 2;
    } else if (variant.equals("")) {
      gameVariant |= 3;
    } else if (variant.equals("")) {
      gameVariant |= 4;
    } else if (variant.equals("")) {
      gameVariant |= 5;
      tableOverride = defaultTable;
    } else if (variant.equals("")) {
      gameVariant |= 6;
    } else if (variant.equals("")) {
      gameVariant |= 7;
    } else if (variant.equals("")) {
      gameVariant |= 8;
      tableOverride = defaultTable;
    } else if (variant.equals("")) {
      gameVariant |= 9;
      tableOverride = defaultTable;
    } else if (variant.equals("")) {
      gameVariant |= 0xa;
    } else if (variant.equals("")) {
      gameVariant |= 0xb;
    } else if (variant.equals("")) {
      gameVariant |= 0xc;
    } else if (variant.equals("")) {
      gameVariant |= 0xd;
      defaultVariant = false;
    } else if (variant.equals("")) {
      gameVariant |= 0xe;
      defaultVariant = false;
      limitedVariant = true;
      gcOnLowMemory = true;
      hasTouch = true;
    } else if (variant.equals("")) {
      gameVariant |= 0xf;
    } else if (variant.equals("")) {
      gameVariant |= 0x10;
    } else if (variant.equals("")) {
      gameVariant |= 0x11;
    } else if (variant.equals("")) {
      gameVariant |= 0x12;
      defaultVariant = false;
      limitedVariant = true;
      gcOnLowMemory = true;
      hasTouch = true;
    } else if (variant.equals("")) {
      gameVariant |= 0x13;
    } else if (variant.equals("")) {
      gameVariant |= 0x14;
      defaultVariant = false;
      limitedVariant = true;
    } else if (!variant.equals("") && !variant.equals("")) {
      if (variant.equals("")) {
        gameVariant |= 0x16;
      }
    } else {
      hasTouch = true;
      gameVariant |= 0x15;
      defaultVariant = false;
      limitedVariant = true;
      touchEnabled = true;
    }
    if (region.equals("")) {
      bonusData = new byte[]{};
      gameVariant |= 0x1000;
    } else if (region.equals("")) {
      bonusData = new byte[]{};
      gameVariant |= 0x2000;
    }
    switch (gameVariant) {
      case 4097:
      case 8193:
        useBackdrop = true;
        showOverlay = true;
        break;
      case 4098:
      case 4099:
      case 4100:
      case 4102:
      case 4103:
      case 4106:
      case 4107:
      case 4109:
      case 4110:
      case 4111:
      case 4112:
      case 4113:
      case 4115:
      case 4116:
      case 4117:
      case 8194:
      case 8195:
      case 8198:
      case 8202:
      case 8203:
      case 8206:
      case 8207:
      case 8208:
      case 8209:
      case 8211:
      case 8212:
      case 8213:
        useBackdrop = false;
        showOverlay = true;
        break;
      case 4101:
      case 4104:
      case 4105:
      case 8196:
      case 8197:
      case 8199:
      case 8200:
      case 8201:
      case 8205:
        useBackdrop = false;
        showOverlay = false;
        showSidebar = true;
        break;
      default:
        useBackdrop = true;
        showOverlay = true;
        break;
    }
    if (gameVariant != 4103 && gameVariant != 8199 && gameVariant != 4106 && gameVariant != 8202
        && gameVariant != 4102 && gameVariant != 8198 && gameVariant != 4100 && gameVariant != 8196
        && gameVariant != 4101 && gameVariant != 8197 && gameVariant != 4105 && gameVariant != 8201
        && gameVariant != 4104 && gameVariant != 8200 && gameVariant != 4108 && gameVariant != 8204
        && gameVariant != 4115 && gameVariant != 8211 && gameVariant != 4110 && gameVariant != 8206
        && gameVariant != 4111 && gameVariant != 8207 && gameVariant != 4112 && gameVariant != 8208
        && gameVariant != 4109 && gameVariant != 8205 && gameVariant != 4113 && gameVariant != 8209
        && gameVariant != 4107 && gameVariant != 8203 && gameVariant != 4114 && gameVariant != 8210
        && gameVariant != 4116 && gameVariant != 8212 && gameVariant != 4098 && gameVariant != 8194) {
      useAlphaBlend = true;
    } else {
      useAlphaBlend = false;
    }
    if (gameVariant != 4100 && gameVariant != 8196) {
      soundOff = false;
    } else {
      soundOff = true;
    }
    if (gameVariant != 4110 && gameVariant != 8206 && gameVariant != 4109 && gameVariant != 8205
        && gameVariant != 4103 && gameVariant != 8199 && gameVariant != 4114 && gameVariant != 8210) {
      Actor.popupsEnabled = true;
    } else {
      Actor.popupsEnabled = false;
    }
    if (("".equals("") || "".equals("")) && "".equals("")) {
      hardMode = true;
    }
    skipIntro = false;
  }

  static byte[] getBonusData() {
    return bonusData;
  }

  final void renderFrame() {
    if ((gameVariant & 0xff) == 22) {
      int width = getWidth();
      int height = getHeight();
      GameCanvas.setClip(GameCanvas.screenGraphics, 0, 0, width, height);
      if (redrawNeeded) {
        GameCanvas.screenGraphics.setColor(0);
        width = getWidth();
        height = getHeight();
        GameCanvas.fillArea(GameCanvas.screenGraphics, 0, 0, width, height);
      }
      GameCanvas.screenGraphics.translate(60, 0);
    }
    runState(2);
    if ((gameVariant & 0xff) == 22) {
      GameCanvas.screenGraphics.translate(-60, 0);
    }
    if (showFps) {
      frameCounter++;
      long now;
      if ((now = System.currentTimeMillis()) - lastFpsTime > 1000L) {
        fps = 1000 * frameCounter / (int) (now - lastFpsTime);
        frameCounter = 0;
        lastFpsTime = now;
      }
      if (sprites != null && sprites[6] != null) {
        GameCanvas.setClip(GameCanvas.screenGraphics, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        GameCanvas.screenGraphics.setColor(-16777216);
        GameCanvas.fillArea(GameCanvas.screenGraphics, 0, 0, GameCanvas.screenWidth, 20);
        sprites[6].setPalette(1);
        sprites[6].drawText(GameCanvas.screenGraphics, new StringBuffer().append("").append(fps).toString(), 5, 5, 20,
            true);
        long totalKb = Runtime.getRuntime().totalMemory() / 1024L;
        long freeKb = Runtime.getRuntime().freeMemory() / 1024L;
        sprites[6].setPalette(1);
        sprites[6].drawText(GameCanvas.screenGraphics,
            new StringBuffer().append("").append(freeKb).append("/").append(totalKb).toString(), 171, 5, 24, true);
      }
    }
  }

  public final void update() {
    if (gcOnLowMemory && Runtime.getRuntime().freeMemory() < 20000L) {
      System.gc();
      try {
        Thread.sleep(100L);
      } catch (Exception exception) {}
    }
    if (stateChanged) {
      runState(3);
      stateChanged = false;
      needsInit = true;
      state = nextState;
      nextState = -1;
    }
    if (needsInit) {
      needsInit = false;
      tickCount = 0;
      totalTime = 0;
      runState(0);
    }
    runState(1);
    tickCount++;
    totalTime += GameCanvas.frameDeltaMs;
  }

  public final void pause() {
    new Exception("pause").printStackTrace();
    System.out.println("Pause!!!!!!!");
    super.pause();
  }

  public final void resume() {
    if (GameCanvas.paused) {
      System.out.println("Resume!!!!!!");
      if (GameFlags.resumeToMenu) {
        GameFlags.resumeToMenu = false;
        changeState(6);
        transitionTo(101);
      } else if (state == 4 && !inMenu) {
        resumeFlag = true;
        runPauseScript();
      }
      resumeDelay = 12;
    }
    super.resume();
    redrawNeeded = true;
  }

  protected final void pointerPressed(int x, int y) {
    if (!touchEnabled) {
      return;
    }
  }

  protected final void pointerReleased(int x, int y) {
    if (!touchEnabled) {
      return;
    }
    switch (state) {
      case 1:
        return;
      case 3:
        return;
      case 4:
        if (x >= 5 && x <= 55 && y >= 198 && y <= 220) {
          this.keyPressed(48);
          return;
        }
        if (x >= 55 && x < 105 && y >= 198 && y <= 220) {
          this.keyPressed(55);
          return;
        }
        if (x >= 105 && x < 155 && y >= 198 && y <= 220) {
          this.keyPressed(57);
          return;
        }
        if (x >= 136 && x <= 176 && y >= 198 && y <= 220) {
          this.keyPressed(7);
          return;
        }
        break;
      case 5:
      case 6:
        if (x >= 0 && x <= 45 && y >= 188 && y <= 210) {
          this.keyPressed(6);
          return;
        }
        if (x >= 131 && x <= 176 && y >= 188 && y <= 210) {
          this.keyPressed(7);
        }
        break;
      default:
        break;
    }
  }

  protected final void pointerDragged(int x, int y) {
    if (!touchEnabled) {
      return;
    }
  }

  static void loadSettings() {
    byte[] data;
    if ((data = GameCanvas.readRecord("settings")) != null && data.length >= 45 && data[0] == 6) {
      setDataBuffer(data, 0);
      readUnsignedByte();
      saveHeader = readUnsignedByte();
      readBoolean();
      readByte();
      soundEnabled = readBoolean();
      vibrationOn = readBoolean();
      levelsCleared = readUnsignedByte();
      tutorialShown = readBoolean();
      shopOpened = readBoolean();
      score = readShort();
      readIntArray(upgrades, 0, 8);
      restoreDataBuffer();
      saveHeader = 8;
      return;
    }
    saveHeader = 8;
    levelsCleared = 0;
    if (freshSave) {
      tutorialShown = true;
    } else {
      tutorialShown = false;
    }
    shopOpened = false;
    score = 0;
    upgrades = new int[8];
    saveSettings();
  }

  static void finishStage() {
    resetCamera();
    initMessageQueue();
    if (ControllerLayer.exitCode != 104) {
      ControllerLayer.continueAvailable = false;
    }
    int chunk = -1;
    if (ControllerLayer.exitCode != 104 && ControllerLayer.exitCode != 103) {
      if (ControllerLayer.exitCode == 101) {
        chunk = findChunkIndex(ControllerLayer.mainMenuCinematicId);
      } else if (ControllerLayer.exitCode == 102) {
        chunk = findChunkIndex(ControllerLayer.debriefCinematicId);
        SpellCaster caster;
        if ((caster = spellCaster) != null) {
          int item;
          if ((item = caster.findSpellSlot(6)) >= 0) {
            upgrades[0] = caster.spells[item][1];
          }
          if ((item = caster.findSpellSlot(7)) >= 0) {
            upgrades[1] = caster.spells[item][1];
          }
          if ((item = caster.findSpellSlot(8)) >= 0) {
            upgrades[2] = caster.spells[item][1];
          }
          if ((item = caster.findSpellSlot(2)) >= 0) {
            upgrades[3] = caster.spells[item][1];
          }
        }
        statsArray[2] = statsArray[1] * 1000;
        statsArray[4] = statsArray[3] * 100;
        statsArray[6] = statsArray[5] * 150;
        statsArray[8] = statsArray[7] * -500;
        statsArray[11] = statsArray[10] * 100;
        statsArray[9] = 50 * (upgrades[0] + upgrades[4]);
        statsArray[9] += 100 * (upgrades[1] + upgrades[5]);
        statsArray[9] += 150 * (upgrades[2] + upgrades[6]);
        statsArray[13] = 0 * (upgrades[3] + upgrades[7]);
        statsArray[0] = 1000 + statsArray[2] + statsArray[4] + statsArray[6] + statsArray[8] + statsArray[9]
            + statsArray[13];
        if (statsArray[0] < 0) {
          statsArray[0] = 0;
        }
        statsArray[12] = statsArray[7];
        statsArray[12] = Math.min(3, statsArray[7]);
        score += statsArray[0];
        if (levelIndex >= levelsCleared - 1 && levelsCleared < ControllerLayer.layerCount) {
          levelsCleared++;
        }
        if (!tutorialShown && levelsCleared > 0) {
          levelsCleared = 1;
          queueAction(59, -1, -1, -1);
        }
        saveSettings();
      }
      loadStage(chunk, 0, false, false);
      return;
    }
    StageLoader.runEvent(activeSlot);
  }

  static void releaseStage(boolean full) {
    if (full) {
      ControllerLayer.releaseSlots();
      releaseScriptSlots();
      Actor.freeAll();
      StageLoader.clearSaveBuffer();
      stageSaves = null;
    } else {
      Actor.freeList(0);
      Actor.resetBuffer();
    }
    Actor.clearRecyclePool();
    resetStageData();
    releaseDamageTimers();
    cameraTarget = null;
    if (full) {
      player = null;
    }
    selectedUnit = null;
    spellCaster = null;
    resetPrompt();
    if (full) {
      extraData = null;
      stageParams = null;
    }
    clearMessage();
    actionTypes = null;
    actionTargets = null;
    actionStates = null;
    actionStamps = null;
    queueHead = 0;
    queueTail = 0;
    queueStatus = 0;
    selectionIds = null;
    queueHeight = 0;
    queueWidth = 0;
    queueCurHeight = 0;
    queueCurWidth = 0;
    triggerBoxA = null;
    triggerBoxB = null;
    if (full) {
      rowTable = null;
      actorTable = null;
    }
  }

  static void unloadSprites() {
    releaseSprite(7);
    releaseSprite(8);
    releaseSprite(9);
    releaseSprite(10);
    for (int id = 15; id <= 17; id++) {
      releaseSprite(id);
    }
    resetActors(true);
  }

  static void disableLayers(boolean includeBackdrop) {
    if (includeBackdrop) {
      AnimationState.setLayerEnabled(0, false);
      cameraFollows = false;
    }
    AnimationState.setLayerEnabled(1, false);
    AnimationState.setLayerEnabled(2, false);
  }

  static void exitToMenu() {
    Actor.freeAll();
    ControllerLayer.exitCode = 0;
    ControllerLayer.releaseSlots();
    releaseSprite(2);
  }

  static void releaseStageSprites(boolean unused) {
    resetActors(false);
  }

  static void goToState(int code) {
    transitionTo(code);
  }

  static void exitStage(int index) {
    int next = index;
    noop();
    if (next == -1) {
      if (!tutorialShown && levelsCleared > 0) {
        next = -1;
      } else {
        next = nextStageIndex(levelIndex);
      }
    }
    if (next < 0) {
      transitionTo(101);
      return;
    }
    levelIndex = next;
    stageNumber = 0;
    stageLocked = false;
    enterMode = 1;
    loadMode = 4;
    pendingState = 4;
    changeState(3);
  }
}
