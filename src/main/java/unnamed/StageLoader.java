/*
 * Loads stages in numbered steps, builds actors and scripts from tagged byte records, plays a
 * level's timed event tracks and keeps one in-memory save snapshot. All of this works on shared
 * static state in GameScreen2 and GameCanvas. The game calls updateState once per step; each call
 * performs the work for the current loadMode and loadProgress, and a resource file opened in one
 * step is read and closed in later steps. loadScript reads a tagged record stream into actors,
 * controller layers and stored scripts. During play, updateTracks runs the tracks of the active
 * chunk through runTrack, which fires the launchEvent methods; skipEvent must pass the same number
 * of bytes as each of them reads. saveState and restoreState write and re-apply the snapshot in
 * saveBuffer, and runEvent executes stored script slots.
 */
package unnamed;

/**
 * Has only static members, so every method here acts on the shared state in the fields below and
 * in GameScreen2.
 */
final class StageLoader
{

    /**
     * The single snapshot that saveState writes into a new 3072-byte array. restoreState and
     * getSavedStage read it, and null means there is no snapshot. clearSaveBuffer discards it, and
     * so does a non-endless stage entry in updateState.
     */
    private static byte[] saveBuffer;
    /**
     * Fixed-point position handed from one controller layer record to the next in loadScript tag
     * 110. A layer of type 0 or 9 moves to this point and leaves its own position here for the
     * following layer.
     */
    static int pendingX;
    static int pendingY;
    static int pendingZ;
    /**
     * Turns that hand-off on. Any tag 110 layer of a type other than 0 or 9 turns it off. The load
     * steps that call fixCinematicLinks also reset it, together with pendingActor.
     */
    static boolean hasPending = false;
    /**
     * The last layer that took the pending position. The swap only happens while this is non-null.
     */
    static ControllerLayer pendingActor = null;

    /**
     * Runs one load step per call. The branch for GameScreen2.loadMode picks the work for the
     * current loadProgress, and at the end the counter goes up by one until it reaches loadSteps,
     * which sets loadDone. A step may assign loadProgress itself to jump ahead; the increment then
     * lands one past the value it assigned. Resource streams opened with loadResource stay open
     * across calls, so the steps must keep their order: open first, then read, then closeStream.
     */
    public static void updateState()
    {
        try
        {
            // Mode 0 does its work in steps 1 to 3. Step 0 and any step above 3 only advance the
            // counter.
            if(GameScreen2.loadMode == 0)
            {
                switch(GameScreen2.loadProgress)
                {
                default:
                    break;

                case 1: // '\001'
                    // Unlock bits are taken from the bonus data before settings and common sprites
                    // load, all within this one call.
                    GameScreen2.setUnlockBits(GameScreen2.getBonusData());
                    GameScreen2.loadSettings();
                    GameScreen2.loadCommonSprites();
                    // F11 supplies sprite slot 0. Step 3 installs that sprite as HUD sprite 0, so
                    // step 3 depends on this step.
                    GameCanvas.loadResource("/F11.png");
                    GameScreen2.sprites[0] = GameScreen2.loadSpriteSimple(0, 1, true, true, 0);
                    GameCanvas.closeStream();
                    // F1's tables and the random seed get their own try, so a failure there is
                    // printed and the stream opened for them is still closed just below.
                    try
                    {
                        GameCanvas.loadTables("/F1.png", 0, 1);
                        GameCanvas.seedRandom(System.currentTimeMillis());
                    }
                    catch(Exception _ex)
                    {
                        _ex.printStackTrace();
                    }
                    GameCanvas.closeStream();
                    break;

                // Opens F12 and reads its entries 0, 1 and 2 into three separate tables within one
                // call, then closes it.
                case 2: // '\002'
                    GameScreen2.initScriptSlots();
                    GameCanvas.loadResource("/F12.png");
                    byte abyte0[];
                    GameScreen2.loadByteTable(abyte0 = GameCanvas.readBytes(0));
                    byte abyte1[];
                    GameScreen2.loadTable0(abyte1 = GameCanvas.readBytes(1));
                    byte abyte2[];
                    GameScreen2.loadTable2(abyte2 = GameCanvas.readBytes(2));
                    GameCanvas.closeStream();
                    break;

                case 3: // '\003'
                    // Relies on slot 0 filled in step 1. The stage is then finished, and
                    // closeStream runs again even though step 2 already closed F12.
                    GameScreen2.setHudSprite(0, GameScreen2.sprites[0]);
                    GameScreen2.finishStage();
                    GameScreen2.noop();
                    GameCanvas.closeStream();
                    break;
                }
            } else
            if(GameScreen2.loadMode == 7)
            {
                // Mode 7 clears the current stage and loads a different set over steps 0 and 4 to
                // 9. Steps 1 to 3 only advance the counter.
                switch(GameScreen2.loadProgress)
                {
                default:
                    break;

                case 0: // '\0'
                    // Everything from the previous stage is released in step 0 (stage, sprites,
                    // layers and popups), before step 4 loads anything new.
                    GameScreen2.releaseStage(true);
                    GameScreen2.unloadSprites();
                    GameScreen2.disableLayers(true);
                    Actor.freePopups();
                    break;

                case 4: // '\004'
                    GameCanvas.loadStringTable("/FMT.png", 0);
                    break;

                case 5: // '\005'
                    GameScreen2.clearHudSprite(0);
                    GameCanvas.loadResource("/F13.png");
                    // Fills sprite slots 2 to 5 from F13 entries 0 to 3; for example, j = 3 reads
                    // entry 3 into slot 5. The same slot number is passed as the last argument.
                    for(int j = 0; j < 4; j++)
                        GameScreen2.sprites[j + 2] = GameScreen2.loadSpriteSimple(j + 0, 1, true, true, j + 2);

                    GameCanvas.closeStream();
                    break;

                case 6: // '\006'
                    // The sprite in slot 6 is created from jy.png only when the slot is empty, so
                    // later mode 7 loads keep the existing one with its frame and speed.
                    if(GameScreen2.sprites[6] == null)
                    {
                        GameScreen2.sprites[6] = new Sprite();
                        GameScreen2.sprites[6].loadImage("/jy.png");
                        GameScreen2.sprites[6].setFrameIndex(GameScreen2.jyId);
                        GameScreen2.sprites[6].setSpeed(10);
                    }
                    break;

                case 7: // '\007'
                    GameScreen2.initScriptSlots();
                    // F15 is opened here and left open. Entry 0 is parsed now, and step 8 reads
                    // entries 1 and 2 before closing the file.
                    GameCanvas.loadResource("/F15.png");
                    byte abyte3[];
                    GameScreen2.loadTable0(abyte3 = GameCanvas.readBytes(0));
                    // Cinematic links are fixed right after this script table is parsed, and the
                    // layer-position hand-off is cleared so it does not carry into the next load.
                    ControllerLayer.fixCinematicLinks();
                    hasPending = false;
                    pendingActor = null;
                    break;

                case 8: // '\b'
                    // The record count is reset before F15's entry 1 is parsed, the same order as
                    // mode 4 step 12.
                    GameScreen2.resetRecordCount();
                    byte abyte4[];
                    GameScreen2.loadTable2(abyte4 = GameCanvas.readBytes(1));
                    GameScreen2.loadStageData(GameCanvas.readBytes(2));
                    GameCanvas.closeStream();
                    break;

                case 9: // '\t'
                    GameScreen2.finishStage();
                    break;
                }
            } else
            if(GameScreen2.loadMode == 4)
            {
                // Mode 4 enters a stage over steps 0 to 20. An endless run jumps ahead three
                // times: step 0 goes to 4, step 6 goes to 9, and step 13 goes to 17. This skips
                // the F16 sprites, the F2 global scripts and the F19 tilesets. Step 10 also leaves
                // out archive entry 0 in an endless run.
                switch(GameScreen2.loadProgress)
                {
                default:
                    break;

                case 0: // '\0'
                    (new StringBuffer()).append("\ufffd\ufffd\u02bcloading\ufffd\u063f\ufffd").append(GameScreen2.levelIndex).append("-------------------");
                    // Shared reset for both paths. The path then splits on isEndless.
                    GameScreen2.resetStageData();
                    GameScreen2.exitToMenu();
                    Actor.initPopups();
                    if(!GameScreen2.isEndless())
                    {
                        // A fresh run starts at stage 0 with new stats and adds string-table
                        // section 1 + findIndex(levelIndex). Its script slots are released and
                        // recreated, and saveBuffer is dropped so no snapshot from an earlier
                        // level can be restored.
                        GameScreen2.stageNumber = 0;
                        GameScreen2.noop2();
                        GameScreen2.initStatsArray();
                        GameCanvas.appendStringTable("/FMT.png", 0, 1 + GameScreen2.findIndex(GameScreen2.levelIndex));
                        GameScreen2.releaseScriptSlots();
                        GameScreen2.initScriptSlots();
                        saveBuffer = null;
                        GameScreen2.initStageTable();
                        // The animation state is sized from the current screen width and height.
                        AnimationState.initAnimation(GameCanvas.screenWidth, GameCanvas.screenHeight, 8, 8);
                    } else
                    {
                        // An endless run keeps its player and releases only the stage, layers and
                        // stage sprites. Setting loadProgress to 3 makes the closing increment
                        // give 4, so steps 1 to 3 (F16 open, load, close) never run.
                        GameScreen2.releaseStage(false);
                        GameScreen2.disableLayers(false);
                        GameScreen2.releaseStageSprites(false);
                        GameScreen2.loadProgress = 3;
                        GameScreen2.clearLocalScripts();
                    }
                    // Both paths end by reloading the common sprites and the damage timers.
                    GameScreen2.loadCommonSprites();
                    GameScreen2.initDamageTimers();
                    break;

                case 1: // '\001'
                    // F16 stays open through step 2 and is closed in step 3.
                    GameCanvas.loadResource("/F16.png");
                    break;

                case 2: // '\002'
                    // Fills slots 15 to 17 from F16 entries 0 to 2, only where a slot is still
                    // empty. The current sound, vibration and sound-off settings are passed into
                    // each load.
                    for(int k = 0; k < 3; k++)
                    {
                        int i1;
                        if(GameScreen2.sprites[i1 = 15 + k] == null)
                            GameScreen2.sprites[i1] = GameScreen2.loadSprite(k + 0, 1, GameScreen2.canPlaySound(), GameScreen2.canVibrate(), GameScreen2.isSoundOff(), i1);
                    }

                    break;

                case 3: // '\003'
                    GameCanvas.closeStream();
                    break;

                case 4: // '\004'
                    // F17 stays open through step 5 and is closed in step 6.
                    GameCanvas.loadResource("/F17.png");
                    break;

                case 5: // '\005'
                    // Slots 18 to 30 come from F17 entries 0 to 12, each only when
                    // shouldLoadSprite accepts the slot. loadScript adds 18 to a record's sprite
                    // byte so that it lands in this range.
                    for(int l = 0; l < 13; l++)
                    {
                        int j1;
                        if(GameScreen2.shouldLoadSprite(j1 = 18 + l))
                            GameScreen2.sprites[j1] = GameScreen2.loadSprite(l + 0, 1, GameScreen2.canPlaySound(), GameScreen2.canVibrate(), GameScreen2.isSoundOff(), j1);
                    }

                    break;

                case 6: // '\006'
                    GameCanvas.closeStream();
                    // An endless run jumps from here to step 9 (8 plus the increment), leaving out
                    // the F2 global scripts of steps 7 and 8.
                    if(GameScreen2.isEndless())
                        GameScreen2.loadProgress = 8;
                    break;

                case 7: // '\007'
                    // Row, actor, stage-parameter and extra-data tables are initialised before
                    // loadScript-driven tables can fill them.
                    GameScreen2.initRows();
                    GameScreen2.initActorTable();
                    GameScreen2.initStageParams();
                    GameScreen2.initExtraData();
                    // F2 is read over two calls: entry 0 here, and entry 1 in step 8, which then
                    // closes it.
                    GameCanvas.loadResource("/F2.png");
                    byte abyte9[];
                    GameScreen2.loadTable0(abyte9 = GameCanvas.readBytes(0));
                    break;

                case 8: // '\b'
                    byte abyte8[];
                    GameScreen2.loadGlobalScripts(abyte8 = GameCanvas.readBytes(1));
                    GameCanvas.closeStream();
                    // Links are fixed only after the global scripts exist, and the layer-position
                    // hand-off is cleared before any stage data is parsed.
                    ControllerLayer.fixCinematicLinks();
                    hasPending = false;
                    pendingActor = null;
                    break;

                case 9: // '\t'
                    // The level's archive is chosen by findIndex(levelIndex) and stays open
                    // through steps 10 to 12, until step 13 closes it.
                    GameCanvas.loadResource(GameScreen2.levelArchives[GameScreen2.findIndex(GameScreen2.levelIndex)]);
                    break;

                case 10: // '\n'
                    // Entry 0 of the level archive is parsed only for a non-endless run.
                    if(!GameScreen2.isEndless())
                    {
                        byte abyte7[];
                        GameScreen2.loadTable1(abyte7 = GameCanvas.readBytes(0));
                    }
                    break;

                case 11: // '\013'
                    (new StringBuffer()).append("\ufffd\ufffd\u02bcloading stage").append(GameScreen2.stageNumber).append("+++++++++++++++");
                    byte abyte5[];
                    // Each stage owns two archive entries: 2 + 2 * stageNumber for its stage data
                    // here, and 3 + 2 * stageNumber in step 12. For example, stage 1 reads entries
                    // 4 and 5, and stage 2 reads entries 6 and 7.
                    GameScreen2.loadStageData(abyte5 = GameCanvas.readBytes(2 + (GameScreen2.stageNumber << 1)));
                    // Actor list 0 goes through removeDuplicates right after the new stage's
                    // actors are created.
                    Actor.removeDuplicates(0);
                    // In an endless run, the carried-over player replaces any actor that the new
                    // stage data created with the same id. That actor is unlinked, and the player
                    // is inserted into list 0.
                    if(GameScreen2.isEndless() && GameScreen2.player != null)
                    {
                        Actor actor;
                        if((actor = Actor.findActorById(((Actor)GameScreen2.player).actorId)) != null)
                        {
                            (new StringBuffer())
                                .append("ActorList\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u036c\ufffd\ufffdID\ufffd\u0136\ufffd\ufffd\ufffd").append(((Actor)GameScreen2.player).actorId);
                            actor.unlink();
                        }
                        Actor.insertIntoList(GameScreen2.player, 0);
                    }
                    break;

                case 12: // '\f'
                    GameScreen2.resetRecordCount();
                    byte abyte6[];
                    GameScreen2.loadTable2(abyte6 = GameCanvas.readBytes(3 + (GameScreen2.stageNumber << 1)));
                    break;

                case 13: // '\r'
                    GameCanvas.closeStream();
                    // An endless run jumps to step 17 (16 plus the increment), so steps 14 to 16
                    // do not open F19 or replace the current tilesets.
                    if(GameScreen2.isEndless())
                        GameScreen2.loadProgress = 16;
                    break;

                case 14: // '\016'
                    GameCanvas.loadResource("/F19.png");
                    break;

                case 15: // '\017'
                    new  StringBuffer()
                        .append("\ufffd\ufffdstage\ufffd\ufffdtileset\u03aa\ufffd\ufffdFar:")
                        .append(GameScreen2.farTileset)
                        .append("/Mid:")
                        .append(GameScreen2.midTileset)
                        .append("/Near")
                        .append(GameScreen2.nearTileset);
                    // Tileset sprites come from F19, using the indexes that loadScript tag 1
                    // stored. The far tileset goes to slot 7 only with a backdrop. The mid tileset
                    // always goes to slot 9, and slot 8 then shares that same sprite object when a
                    // backdrop or overlay is in use.
                    GameScreen2.clearHudSprite(10);
                    if(GameScreen2.useBackdrop)
                        GameScreen2.sprites[7] = GameScreen2.loadSpriteSimple(0 + GameScreen2.farTileset, 1, true, true, 7);
                    GameScreen2.sprites[9] = GameScreen2.loadSpriteSimple(0 + GameScreen2.midTileset, 1, true, true, 8);
                    if(GameScreen2.useBackdrop || GameScreen2.showOverlay)
                        GameScreen2.sprites[8] = GameScreen2.sprites[9];
                    break;

                case 16: // '\020'
                    GameCanvas.closeStream();
                    break;

                case 17: // '\021'
                    // F9 is open during step 18 and is closed in step 19.
                    GameCanvas.loadResource("/F9.png");
                    break;

                case 18: // '\022'
                    new  StringBuffer()
                        .append("\u05f0\ufffd\u0635\ufffd\u037c\ufffd\ufffd").append(GameScreen2.mainMap)
                        .append("\ufffd\ufffd\u0536\ufffd\ufffd\ufffd\ufffd\u037c\ufffd\ufffd").append(GameScreen2.farMap);
                    // The flags are checked in the order backdrop, overlay, sidebar to pick which
                    // layers load. The backdrop branch leaves the animation mode unchanged, and
                    // the others set it to 1 or 2. Layer 3 loads in every case, followed by camera
                    // follow, the collision grid set-up and animation index 3.
                    if(GameScreen2.useBackdrop)
                    {
                        GameScreen2.loadLayer(0, 0);
                        GameScreen2.loadLayer(1, -1);
                        GameScreen2.loadLayer(2, -1);
                    } else
                    if(GameScreen2.showOverlay)
                    {
                        GameScreen2.loadLayer(1, 1);
                        GameScreen2.loadLayer(2, 1);
                        AnimationState.setAnimMode(1);
                    } else
                    if(GameScreen2.showSidebar)
                    {
                        GameScreen2.loadLayer(2, 2);
                        AnimationState.setAnimMode(2);
                    } else
                    {
                        GameScreen2.loadLayer(2, -1);
                        AnimationState.setAnimMode(2);
                    }
                    GameScreen2.loadLayer(3, -1);
                    GameScreen2.cameraFollows = true;
                    GameScreen2.initCollisionGrid(2);
                    GameScreen2.fillCollisionGrid(3);
                    AnimationState.setAnimIndex(3);
                    break;

                case 19: // '\023'
                    GameCanvas.closeStream();
                    break;

                case 20: // '\024'
                    // The enter mode decides the player's start. Mode 2 calls placeBeside once
                    // with the player and stageId, then sets stageId to -1 so it is not repeated.
                    // Mode 3 re-applies the save snapshot. Any other mode keeps the positions from
                    // the stage data.
                    if(GameScreen2.enterMode == 2)
                    {
                        if(GameScreen2.stageId > 0)
                        {
                            Actor.placeBeside(GameScreen2.player, GameScreen2.stageId);
                            GameScreen2.stageId = -1;
                        }
                    } else
                    if(GameScreen2.enterMode == 3)
                        restoreState();
                    GameScreen2.enterStage();
                    // The title is string 113 + levelIndex, and the subtitle is string 123 with
                    // the stage number filled in one-based, so stageNumber 0 shows as 1. Both
                    // lines are shown together with a duration of 2000.
                    String title = GameScreen2.formatText(GameCanvas.getString(113 + GameScreen2.levelIndex), 3, 1);
                    String subtitle = GameCanvas.replaceArg(GameCanvas.getString(123), (new StringBuffer()).append("").append(GameScreen2.stageNumber + 1).toString());
                    GameScreen2.showText((new StringBuffer()).append(title).append("\n").append(subtitle).toString(), 2000);
                    GameScreen2.noopWithFlag(0, true);
                    GameScreen2.resumeDelay = 0;
                    break;
                }
            } else
            if(GameScreen2.loadMode == 5)
            {
                // Mode 5 tears a stage down over three calls, one release per step: stage, then
                // sprites, then layers.
                switch(GameScreen2.loadProgress)
                {
                default:
                    break;

                case 0: // '\0'
                    GameScreen2.releaseStage(false);
                    break;

                case 1: // '\001'
                    GameScreen2.unloadSprites();
                    break;

                case 2: // '\002'
                    GameScreen2.disableLayers(false);
                    break;
                }
            } else
            if(GameScreen2.loadMode == 6)
            {
                // Mode 6 has no work for any step, so its calls only advance the counter.
                switch(GameScreen2.loadProgress)
                {
                default:
                    break;

                case 1: // '\001'
                    break;
                }
            }
            // With gcOnLowMemory set, every step ends with a garbage collection and a 100 ms
            // pause. An interruption of the sleep is ignored.
            if(GameScreen2.gcOnLowMemory)
            {
                System.gc();
                try
                {
                    Thread.sleep(100L);
                }
                catch(Exception exception2) { }
            }
        }
        catch(Exception exception)
        {
            // A failing step is printed and not retried, because the counter below still advances
            // past it.
            exception.printStackTrace();
        }
        // The counter stops moving once loadDone is set. For example, if loadSteps is 21, the call
        // that runs step 20 raises loadProgress to 21 and sets loadDone.
        if(!GameScreen2.loadDone && ++GameScreen2.loadProgress >= GameScreen2.loadSteps)
            GameScreen2.loadDone = true;
    }

    /**
     * Reads tagged records from scriptData until the data buffer runs out. The first unsigned byte
     * of each record picks the case, and each case reads all of its fields in a fixed order even
     * when it then creates nothing, so the cursor ends on the next tag. A tag with no case
     * consumes only its own byte, so every new record kind needs a case that reads its whole
     * layout. After the stream ends, the script id from tag 2 selects the active slot.
     */
    public static void loadScript(byte[] scriptData, int loadMode)
    {
        GameScreen2.setDataBuffer(scriptData, 0);
        // The player id to bind. It stays -1 until tag 2 sets it to 999, so a tag 4 caster can
        // become the player only after a tag 2 record.
        int i = -1;
        short word0 = -1;
        // Position array shared by tags 11 and 13, refilled for each of their records.
        int ai[] = new int[3];
        // The most recent tag 11 actor. It is kept across the whole stream, so every tag 11 record
        // links to the one before it, even with other tags in between.
        Actor prevLink = null;
        // The next stage-parameter slot for tag 50, counting from 1.
        int k = 1;
        while(GameScreen2.hasDataLeft())
        {
            // A fresh 25-entry parameter array for each record. Tags 11, 13, 50 and 51 fill it.
            int ai1[] = new int[25];
            int l = GameScreen2.readUnsignedByte();
            (new StringBuffer())
            .append("load layerID:").append((GameScreen2.dataBytes[GameScreen2.dataPos] & 255) + ((GameScreen2.dataBytes[GameScreen2.dataPos + 1] & 255) << 8));
            switch(l)
            {
            case 1: // '\001'
                GameScreen2.farTileset = GameScreen2.readUnsignedByte();
                GameScreen2.midTileset = GameScreen2.readUnsignedByte();
                GameScreen2.nearTileset = GameScreen2.readUnsignedByte();
                GameScreen2.farMap = GameScreen2.readUnsignedByte();
                GameScreen2.mapMode = GameScreen2.readUnsignedByte();
                // The stored stage number is one-based: 0 and 1 both give stage 0, and 3 gives 2.
                GameScreen2.stageNumber = GameScreen2.readUnsignedByte() - 1;
                if(GameScreen2.stageNumber < 0)
                    GameScreen2.stageNumber = 0;
                break;

            case 2: // '\002'
                // Reads the main map, passes over an unsigned short, and takes the script id used
                // at the end. The last short is read only to move past it.
                GameScreen2.mainMap = GameScreen2.readUnsignedByte();
                GameScreen2.readUnsignedShort();
                i = 999;
                word0 = GameScreen2.readShort();
                GameScreen2.readShort();
                break;

            case 3: // '\003'
            case 17: // '\021'
            {
                // Tags 3 and 17 share one layout, except that only tag 3 carries the two
                // attack-box sizes; for tag 17 these stay 0.
                int k5 = GameScreen2.readUnsignedShort();
                int pos[] = new int[3];
                pos[0] = GameScreen2.pixelsToFixed(GameScreen2.readShort());
                pos[1] = GameScreen2.pixelsToFixed(GameScreen2.readShort());
                pos[2] = 0;
                // Record sprite numbers are offset by 18, so byte 0 means slot 18, the first F17
                // sprite.
                int j6 = 18 + GameScreen2.readUnsignedByte();
                int k6 = 0;
                int l6 = 0;
                if(l == 3)
                {
                    k6 = GameScreen2.readUnsignedShort();
                    l6 = GameScreen2.readUnsignedShort();
                }
                short word37 = GameScreen2.readShort();
                boolean flag5 = GameScreen2.readBoolean();
                int flip = GameScreen2.readUnsignedByte();
                // An actor is created only when its sprite slot is loaded. The fields above are
                // read either way, so a record whose sprite is missing is passed over without
                // losing alignment.
                if(GameScreen2.sprites[j6] != null)
                {
                    Actor actor = Actor.createActor(13, pos);
                    actor.actorId = k5;
                    // Actors using sprite slots 30 or 23 get tile z -999.
                    if(j6 == 30 || j6 == 23)
                        actor.setTileZ(-999);
                    actor.setSprite(GameScreen2.sprites[j6]);
                    actor.playAnim(word37, -1);
                    actor.setFlipFlags(flip);
                    actor.resetState();
                    if(flag5)
                        actor.disable();
                    else
                        actor.enable();
                    actor.setAttackBox(0, 0, k6, l6);
                }
                break;
            }

            case 4: // '\004'
            {
                // Tag 4 creates a type 10 spell caster, using the same id and pixel-to-fixed
                // position pattern as the other actor tags.
                int l5 = GameScreen2.readUnsignedShort();
                // An endless run keeps its existing player and gives it id 999, the id that tag 2
                // sets for binding. The remainder of the record is then skipped by byte-table
                // value 4 minus 3.
                if(GameScreen2.isEndless() && GameScreen2.player != null)
                {
                    ((Actor)GameScreen2.player).actorId = 999;
                    GameScreen2.skipData(GameScreen2.getByteTableValue(4) - 3);
                    break;
                }
                int pos[] = new int[3];
                pos[0] = GameScreen2.pixelsToFixed(GameScreen2.readShort());
                pos[1] = GameScreen2.pixelsToFixed(GameScreen2.readShort());
                pos[2] = 0;
                SpellCaster playerCaster = (SpellCaster)SpellCaster.createOrRecycle(10, 0, pos);
                ((Actor)playerCaster).actorId = l5;
                playerCaster.setFlag(1024, true);
                // Only a caster whose id equals the 999 from tag 2 becomes the player, and only
                // when enterMode is 1.
                if(GameScreen2.enterMode == 1 && l5 == i)
                    GameScreen2.setPlayer(playerCaster);
                int markerIndex = 18 + GameScreen2.readUnsignedByte();
                int facing = GameScreen2.readUnsignedShort();
                // Four unsigned bytes here, and two shorts after the health values, are read only
                // to move past them.
                GameScreen2.readUnsignedByte();
                GameScreen2.readUnsignedByte();
                GameScreen2.readUnsignedByte();
                GameScreen2.readUnsignedByte();
                int maxHealth = GameScreen2.readUnsignedShort();
                int initHealth = GameScreen2.readUnsignedShort();
                GameScreen2.readShort();
                GameScreen2.readShort();
                playerCaster.setAttackBox(0, 0, 16, 15);
                playerCaster.setSprite(GameScreen2.sprites[markerIndex]);
                // The caster gets eleven parameters: index 3 is the maximum health, 4 and 5 are
                // the initial health, and the rest stay 0.
                int ai7[] = new int[11];
                ai7[0] = 0;
                ai7[1] = 0;
                ai7[2] = 0;
                ai7[3] = maxHealth;
                ai7[4] = initHealth;
                ai7[5] = ai7[4];
                ai7[7] = 0;
                ai7[10] = 0;
                playerCaster.setParams(ai7, 11);
                playerCaster.clearSpells();
                // Health starts at the maximum value, while the initial value is kept only in
                // params 4 and 5.
                playerCaster.health = ai7[3];
                playerCaster.resetState();
                playerCaster.resetActionQueue();
                playerCaster.setDirection(facing);
                break;
            }

            case 5: // '\005'
            {
                int i6 = GameScreen2.readUnsignedShort();
                int pos[] = new int[3];
                pos[0] = GameScreen2.pixelsToFixed(GameScreen2.readShort());
                pos[1] = GameScreen2.pixelsToFixed(GameScreen2.readShort());
                pos[2] = 0;
                boolean flag7 = GameScreen2.readBoolean();
                // The sprite byte is read signed here, unlike tags 3 and 4. The slot is assigned
                // further down only when the index is at least 18.
                int spriteIndex = 18 + GameScreen2.readByte();
                byte animBase = GameScreen2.readByte();
                short param0 = GameScreen2.readShort();
                short param1 = GameScreen2.readShort();
                short param2 = GameScreen2.readShort();
                short direction = GameScreen2.readShort();
                short boxX = GameScreen2.readShort();
                short boxY = GameScreen2.readShort();
                short boxW = GameScreen2.readShort();
                short boxH = GameScreen2.readShort();
                int param3 = GameScreen2.readUnsignedByte();
                int upgrade = GameScreen2.readUnsignedByte();
                int param4 = GameScreen2.readUnsignedByte();
                short param5 = GameScreen2.readShort();
                int unitKind = GameScreen2.readUnsignedByte();
                int action = GameScreen2.readUnsignedByte();
                short animOffset = GameScreen2.readShort();
                short param8 = GameScreen2.readShort();
                short param9 = GameScreen2.readShort();
                short param10 = GameScreen2.readShort();
                boolean flag8 = GameScreen2.readBoolean();
                byte param11 = GameScreen2.readByte();
                if(GameScreen2.sprites[spriteIndex] != null)
                {
                    Unit playerUnit = (Unit)Unit.createOrRecycle(12, 0, pos);
                    ((Actor)playerUnit).actorId = i6;
                    // Sixteen unit parameters in record order. Indexes 12 and 13 are not filled,
                    // and 14 and 15 are set to 0.
                    int ai7[] = new int[16];
                    ai7[0] = param0;
                    ai7[1] = param1;
                    ai7[2] = param2;
                    ai7[3] = param3;
                    ai7[4] = param4;
                    ai7[5] = param5;
                    ai7[6] = unitKind;
                    ai7[7] = animOffset;
                    ai7[8] = param8;
                    ai7[9] = param9;
                    ai7[10] = param10;
                    ai7[11] = param11;
                    ai7[14] = 0;
                    ai7[15] = 0;
                    playerUnit.setParams(ai7, 16);
                    if(spriteIndex >= 18)
                    {
                        playerUnit.setSprite(GameScreen2.sprites[spriteIndex]);
                        playerUnit.playAnim(animBase + animOffset, -1);
                    }
                    playerUnit.actionParam = action;
                    // Health and progress both start from params[0], which is param0.
                    playerUnit.health = playerUnit.params[0];
                    playerUnit.progress = playerUnit.params[0];
                    playerUnit.resetState();
                    // Facing is reset to -1 before setDirection applies the stored direction.
                    playerUnit.facing = -1;
                    playerUnit.setDirection(direction);
                    if(flag7)
                        playerUnit.disable();
                    else
                        playerUnit.enable();
                    playerUnit.setFlag(1024, flag8);
                    // Kind 5 always gets upgrade 11, whatever the record holds, and kind 1 gets no
                    // hit box from the record.
                    if(unitKind == 5)
                        upgrade = 11;
                    if(unitKind != 1)
                        playerUnit.setHitBox(boxX, boxY, boxW, boxH);
                    playerUnit.setUpgrades(upgrade, -1, -1);
                }
                break;
            }

            case 6: // '\006'
                GameScreen2.loadEffectDef();
                break;

            case 7: // '\007'
                // Adds a record from an unsigned short followed by three shorts, in the order they
                // are stored.
                GameScreen2.addRecord(GameScreen2.readUnsignedShort(), GameScreen2.readShort(), GameScreen2.readShort(), GameScreen2.readShort());
                break;

            case 9: // '\t'
            {
                int i1 = GameScreen2.readUnsignedShort();
                int pos[] = new int[3];
                pos[0] = GameScreen2.pixelsToFixed(GameScreen2.readShort());
                pos[1] = GameScreen2.pixelsToFixed(GameScreen2.readShort());
                pos[2] = 0;
                int k1 = GameScreen2.readUnsignedByte() + 18;
                short width = GameScreen2.readShort();
                short height = GameScreen2.readShort();
                short anim = GameScreen2.readShort();
                int aint[] = new int[22];
                aint[0] = GameScreen2.readShort();
                aint[1] = GameScreen2.readShort();
                aint[2] = GameScreen2.readShort();
                aint[3] = GameScreen2.readByte();
                aint[4] = 0;
                aint[5] = GameScreen2.readBoolean() ? 1 : 0;
                aint[6] = GameScreen2.readBoolean() ? 1 : 0;
                short frameId = GameScreen2.readShort();
                // Parameter 7 stores the sprite's frame id for the stored frame number, not the
                // raw number.
                aint[7] = GameScreen2.sprites[k1].getFrameId(frameId, 0);
                aint[8] = 0;
                aint[9] = 0;
                aint[10] = 0;
                aint[11] = 0;
                aint[12] = 0;
                aint[13] = 0;
                short word9 = GameScreen2.readShort();
                byte byte0 = GameScreen2.readByte();
                byte byte1 = GameScreen2.readByte();
                byte byte2 = GameScreen2.readByte();
                byte byte3 = GameScreen2.readByte();
                byte byte4 = GameScreen2.readByte();
                byte byte5 = GameScreen2.readByte();
                byte byte6 = GameScreen2.readByte();
                short word10 = GameScreen2.readShort();
                int posZ = GameScreen2.pixelsToFixed(GameScreen2.readByte());
                aint[14] = byte0;
                aint[15] = byte1;
                aint[16] = byte2;
                // Indexes 15, 17 and 19 are sprite numbers shifted by 18 like the record sprites,
                // but negative values are kept unshifted; for example, 2 becomes 20 and -1 stays
                // -1.
                if(aint[15] >= 0)
                    aint[15] += 18;
                aint[17] = byte3;
                aint[18] = byte4;
                if(aint[17] >= 0)
                    aint[17] += 18;
                aint[19] = byte5;
                aint[20] = byte6;
                aint[21] = word10;
                if(aint[19] >= 0)
                    aint[19] += 18;
                pos[2] = posZ;
                Actor actor = Actor.createOrRecycle(14, 0, pos);
                actor.actorId = i1;
                actor.setSprite(GameScreen2.sprites[k1]);
                actor.health = word9;
                // A positive starting health sets actionParam to 1.
                if(actor.health > 0)
                    actor.actionParam = 1;
                actor.playAnim(anim, -1);
                actor.setAttackBox(0, 0, width, height);
                actor.setParams(aint, 22);
                // Tag 9 actors always start disabled, after their parameters are set.
                actor.disable();
                actor.resetState();
                break;
            }

            case 10: // '\n'
                GameScreen2.loadActionDef();
                break;

            case 11: // '\013'
            {
                int i2 = GameScreen2.readUnsignedShort();
                ai[0] = GameScreen2.pixelsToFixed(GameScreen2.readShort());
                ai[1] = GameScreen2.pixelsToFixed(GameScreen2.readShort());
                ai[2] = 0;
                boolean flag1 = GameScreen2.readBoolean();
                int l3 = 18 + GameScreen2.readUnsignedByte();
                short word25 = GameScreen2.readShort();
                ai1[0] = GameScreen2.readShort();
                ai1[2] = -1;
                ai1[3] = GameScreen2.readShort();
                ai1[4] = GameScreen2.readShort();
                ai1[5] = GameScreen2.readShort();
                ai1[6] = GameScreen2.readByte();
                ai1[7] = GameScreen2.readByte();
                ai1[8] = GameScreen2.readShort();
                Actor actor = Actor.createOrRecycle(16, 0, ai);
                actor.actorId = i2;
                // When ai1[0] is -1, the record's flag decides directly whether the actor is
                // enabled. Otherwise the actor starts disabled, and the flag is stored in ai1[1]
                // as 1 or 0.
                if(ai1[0] == -1)
                {
                    if(flag1)
                        actor.disable();
                    else
                        actor.enable();
                } else
                {
                    actor.disable();
                    if(flag1)
                        ai1[1] = 1;
                    else
                    {
                        ai1[1] = 0;
                    }
                }
                actor.setSprite(GameScreen2.sprites[l3]);
                actor.playAnim(word25, -1);
                actor.setParams(ai1, 9);
                actor.resetState();
                // link the previous actor of this kind to the new one
                if(prevLink != null)
                {
                    int l7 = prevLink.type;
                    // Each chained actor's params[2] gets the next tag 11 id, and the last one
                    // keeps the -1 set above. For example, ids 5, 6 and 7 give 5 to 6, 6 to 7, and
                    // 7 to -1.
                    prevLink.params[2] = i2;
                }
                prevLink = actor;
                break;
            }

            case 13: // '\r'
            {
                int j1 = GameScreen2.readUnsignedShort();
                ai[0] = GameScreen2.pixelsToFixed(GameScreen2.readShort());
                ai[1] = GameScreen2.pixelsToFixed(GameScreen2.readShort());
                ai[2] = 0;
                short word11 = GameScreen2.readShort();
                short word12 = GameScreen2.readShort();
                int i3 = GameScreen2.readUnsignedByte();
                boolean flag = GameScreen2.readBoolean();
                Actor actor = Actor.createOrRecycle(18, 0, ai);
                actor.actorId = j1;
                if(flag)
                    actor.disable();
                else
                    actor.enable();
                // A type 18 actor gets three parameters: two shorts and an unsigned byte, in
                // record order.
                ai1[0] = word11;
                ai1[1] = word12;
                ai1[2] = i3;
                actor.setParams(ai1, 3);
                actor.resetState();
                break;
            }

            case 23:
            {
                int j2 = GameScreen2.readUnsignedShort();
                int pos[] = new int[3];
                pos[0] = GameScreen2.pixelsToFixed(GameScreen2.readShort());
                pos[1] = GameScreen2.pixelsToFixed(GameScreen2.readShort());
                pos[2] = 0;
                int params[] = new int[7];
                boolean flag2 = GameScreen2.readBoolean();
                params[0] = GameScreen2.readUnsignedByte();
                short word26 = GameScreen2.readShort();
                short word27 = GameScreen2.readShort();
                params[1] = GameScreen2.readShort();
                params[3] = GameScreen2.readShort();
                params[4] = GameScreen2.readShort();
                params[5] = GameScreen2.readShort();
                short word28 = GameScreen2.readShort();
                short word29 = GameScreen2.readShort();
                // The sprite number here is a signed short. A negative value gives an index below
                // 18, which leaves the actor without a sprite and never touches the sprite table.
                int k4 = 18 + GameScreen2.readShort();
                short word30 = GameScreen2.readShort();
                params[6] = GameScreen2.readByte();
                // params[2] is filled last, from the record's final short; params[1] and 3 to 6
                // come earlier.
                params[2] = GameScreen2.readShort();
                Actor actor = Actor.createOrRecycle(23, 0, pos);
                actor.actorId = j2;
                // The two shorts read later go first and the two read earlier go last, matching
                // tag 5's order of box x, y, then width and height.
                actor.setHitBox((int)word28, (int)word29, word26, word27);
                if(flag2)
                    actor.disable();
                else
                    actor.enable();
                if(k4 >= 18)
                {
                    actor.setSprite(GameScreen2.sprites[k4]);
                    actor.playAnim(word30, -1);
                    // Sprite slot 23 gets tile z 999 here, while tags 3 and 27 give the same slot
                    // -999.
                    if(k4 == 23)
                        actor.setTileZ(999);
                }
                actor.setParams(params, 7);
                actor.resetState();
                break;
            }

            case 24:
            {
                int k2 = GameScreen2.readUnsignedShort();
                int pos[] = new int[3];
                pos[0] = GameScreen2.pixelsToFixed(GameScreen2.readShort());
                pos[1] = GameScreen2.pixelsToFixed(GameScreen2.readShort());
                pos[2] = 0;
                int params1[] = new int[3];
                boolean flag3 = GameScreen2.readBoolean();
                int l4 = 18 + GameScreen2.readShort();
                short word31 = GameScreen2.readShort();
                params1[0] = GameScreen2.readUnsignedByte();
                short word32 = GameScreen2.readShort();
                short word33 = GameScreen2.readShort();
                short word34 = GameScreen2.readShort();
                short word35 = GameScreen2.readShort();
                // The stored byte is one-based, so 0 becomes -1 and 1 becomes 0.
                params1[1] = GameScreen2.readUnsignedByte() - 1;
                params1[2] = GameScreen2.readShort();
                Actor actor = Actor.createOrRecycle(24, 0, pos);
                actor.actorId = k2;
                if(flag3)
                    actor.disable();
                else
                    actor.enable();
                if(l4 >= 18)
                {
                    actor.setSprite(GameScreen2.sprites[l4]);
                    actor.playAnim(word31, -1);
                }
                actor.setParams(params1, 3);
                actor.setHitBox((int)word32, (int)word33, (int)word34, (int)word35);
                actor.resetState();
                break;
            }

            case 25:
            {
                int l2 = GameScreen2.readUnsignedShort();
                int pos[] = new int[3];
                pos[0] = GameScreen2.pixelsToFixed(GameScreen2.readShort());
                pos[1] = GameScreen2.pixelsToFixed(GameScreen2.readShort());
                pos[2] = 0;
                // Twelve slots are allocated but only 0 to 8 are filled. Index 5 is read after 6
                // to 8, following the record's field order, and 9 to 11 stay 0.
                int params2[] = new int[12];
                boolean flag4 = GameScreen2.readBoolean();
                int i5 = 18 + GameScreen2.readShort();
                short word36 = GameScreen2.readShort();
                params2[0] = GameScreen2.readShort();
                params2[1] = GameScreen2.readShort();
                params2[2] = GameScreen2.readShort();
                params2[3] = GameScreen2.readUnsignedByte();
                params2[4] = GameScreen2.readShort();
                params2[6] = GameScreen2.readShort();
                params2[7] = GameScreen2.readShort();
                params2[8] = GameScreen2.readShort();
                params2[5] = GameScreen2.readShort();
                Actor actor = Actor.createOrRecycle(25, 0, pos);
                actor.actorId = l2;
                if(flag4)
                    actor.disable();
                else
                    actor.enable();
                if(i5 >= 18)
                {
                    actor.setSprite(GameScreen2.sprites[i5]);
                    actor.playAnim(word36, -1);
                }
                actor.setParams(params2, 12);
                actor.resetState();
                break;
            }

            case 26:
            {
                // The leading id is read and dropped, so this type 65 actor never gets actorId
                // from the record.
                GameScreen2.readUnsignedShort();
                int pos[] = new int[3];
                pos[0] = GameScreen2.pixelsToFixed(GameScreen2.readShort());
                pos[1] = GameScreen2.pixelsToFixed(GameScreen2.readShort());
                pos[2] = 0;
                boolean flag6 = GameScreen2.readBoolean();
                int j5 = 18 + GameScreen2.readShort();
                short word40 = GameScreen2.readShort();
                int params3[] = new int[1];
                short word41 = GameScreen2.readShort();
                short word42 = GameScreen2.readShort();
                short word43 = GameScreen2.readShort();
                short word44 = GameScreen2.readShort();
                params3[0] = 0;
                Actor actor = Actor.createOrRecycle(65, 0, pos);
                if(j5 >= 18)
                {
                    actor.setSprite(GameScreen2.sprites[j5]);
                    actor.playAnim(word40, -1);
                }
                actor.setParams(params3, 1);
                actor.setHitBox(word41, word42, word43, word44);
                if(flag6)
                    actor.disable();
                else
                    actor.enable();
                if(j5 == 23)
                    actor.setTileZ(999);
                actor.resetState();
                break;
            }

            case 27:
            {
                int m2 = GameScreen2.readUnsignedShort();
                int pos[] = new int[3];
                pos[0] = GameScreen2.pixelsToFixed(GameScreen2.readShort());
                pos[1] = GameScreen2.pixelsToFixed(GameScreen2.readShort());
                pos[2] = 0;
                int params4[] = new int[4];
                boolean flag9 = GameScreen2.readBoolean();
                int k7 = 18 + GameScreen2.readShort();
                short word45 = GameScreen2.readShort();
                short word46 = GameScreen2.readShort();
                short word47 = GameScreen2.readShort();
                short word48 = GameScreen2.readShort();
                short word49 = GameScreen2.readShort();
                // params[0] repeats the animation id that playAnim receives below.
                params4[0] = word45;
                params4[1] = GameScreen2.readByte();
                params4[2] = GameScreen2.readByte();
                int flip = GameScreen2.readUnsignedByte();
                Actor actor = Actor.createOrRecycle(66, 0, pos);
                actor.actorId = m2;
                if(flag9)
                    actor.disable();
                else
                    actor.enable();
                if(k7 >= 18)
                {
                    actor.setSprite(GameScreen2.sprites[k7]);
                    actor.playAnim(word45, -1);
                    actor.setFlipFlags(flip);
                }
                // Slots 30 and 23 get tile z -999 here, after the sprite step rather than inside
                // it.
                if(k7 == 30 || k7 == 23)
                    actor.setTileZ(-999);
                actor.setParams(params4, 4);
                actor.setHitBox(word46, word47, word48, word49);
                actor.resetState();
                break;
            }

            case 50:
                // The sprite number is shifted by 18, and two bytes are shifted by 124. Each
                // record fills the next stage-parameter slot, so the first tag 50 uses slot 1 and
                // the second uses slot 2.
                ai1[0] = 18 + GameScreen2.readUnsignedByte();
                ai1[1] = GameScreen2.readShort();
                ai1[2] = GameScreen2.readByte();
                ai1[3] = 124 + GameScreen2.readUnsignedByte();
                ai1[4] = 124 + GameScreen2.readUnsignedByte();
                ai1[5] = GameScreen2.readByte();
                ai1[6] = GameScreen2.readShort();
                GameScreen2.setStageParams(ai1, k);
                k++;
                break;

            case 51:
                ai1[0] = GameScreen2.readShort();
                ai1[1] = GameScreen2.readShort();
                ai1[2] = GameScreen2.readShort();
                GameScreen2.addExtraData(ai1);
                break;

            case 60:
                // Tags 60 to 70, 80 to 83 and 112 all hand their record to storeScript, with a
                // count fixed per tag and whether loadMode is 4.
                GameScreen2.storeScript( 10, loadMode==4 );
                break;
            case 61:
                GameScreen2.storeScript( 6, loadMode==4 );
                break;
            case 62:
                GameScreen2.storeScript( 8, loadMode==4 );
                break;
            case 63: // '?'
                GameScreen2.storeScript( 14, loadMode==4 );
                break;

            case 64: // '@'
                GameScreen2.storeScript( 8, loadMode==4 );
                break;

            case 65: // 'A'
                GameScreen2.storeScript( 4, loadMode==4 );
                break;

            case 66: // 'B'
                GameScreen2.storeScript( 8, loadMode==4 );
                break;

            case 67: // 'C'
                GameScreen2.storeScript( 4, loadMode==4 );
                break;
            case 68: // 'D'
                GameScreen2.storeScript( 4, loadMode==4 );
                break;
            case 69: // 'E'
                GameScreen2.storeScript( 13, loadMode==4 );
                break;
            case 70: // 'F'
                GameScreen2.storeScript( 3, loadMode==4 );
                break;

            case 80:
            case 81:
            case 82:
                GameScreen2.storeScript( 3, loadMode==4 );
                break;

            case 83:
                GameScreen2.storeScript( 4, loadMode==4 );
                break;

            case 110: // 'n'
            {
                int l1 = GameScreen2.readUnsignedShort();
                int pos[] = new int[3];
                pos[0] = GameScreen2.pixelsToFixed(GameScreen2.readShort());
                pos[1] = GameScreen2.pixelsToFixed(GameScreen2.readShort());
                byte word13 = GameScreen2.readByte();
                (new StringBuffer()).append("**********************************controller_type:").append(word13).append("  :").append(l1);
                short word14 = GameScreen2.readShort();
                short word15 = GameScreen2.readShort();
                short word16 = GameScreen2.readShort();
                short word17 = GameScreen2.readShort();
                short word18 = GameScreen2.readShort();
                short word19 = GameScreen2.readShort();
                short word20 = GameScreen2.readShort();
                short word21 = GameScreen2.readShort();
                short word22 = GameScreen2.readShort();
                short word23 = GameScreen2.readShort();
                byte word24 = GameScreen2.readByte();
                byte byte8 = GameScreen2.readByte();
                // The layer's z comes from the signed byte near the end of the record, converted
                // to fixed point.
                pos[2] = GameScreen2.pixelsToFixed(word24);
                ControllerLayer layer = (ControllerLayer)ControllerLayer.createOrRecycle(80, 1, pos);
                ((Actor)layer).actorId = l1;
                layer.layerType = word13;
                layer.actionParam = byte8;
                int aint[] = new int[8];
                // The parameters leave out the sprite short and the flag short: index 0 is the
                // animation id, and 1 to 7 are the shorts that follow the flag.
                aint[0] = word15;
                aint[1] = word17;
                aint[2] = word18;
                aint[3] = word19;
                aint[4] = word20;
                aint[5] = word21;
                aint[6] = word22;
                aint[7] = word23;
                layer.setParams(aint, 8);
                // A sprite short of -1 leaves the layer without a sprite. Other values index the
                // sprite table directly, without the +18 offset used by the actor tags.
                if(word14 != -1)
                {
                    layer.setSprite(GameScreen2.sprites[word14]);
                    // Type 3 layers get 1 as the second playAnim argument, and all other types get
                    // -1.
                    if(layer.layerType == 3)
                        layer.playAnim(word15, 1);
                    else
                        layer.playAnim(word15, -1);
                }
                layer.applyFlag(word16);
                // While the hand-off is on, a layer of type 0 or 9 swaps positions with the
                // pending point. For example, pending (10, 20) and a layer read at (30, 40) leave
                // the layer at (10, 20) and pending at (30, 40). Any other type ends the hand-off.
                if(hasPending)
                {
                    if(layer.layerType != 0 && layer.layerType != 9)
                    {
                        hasPending = false;
                        pendingActor = null;
                    } else
                    if(pendingActor != null)
                    {
                        layer.x = pendingX;
                        ((Actor)layer).y = pendingY;
                        layer.z = pendingZ;
                        pendingActor = layer;
                        pendingX = pos[0];
                        pendingY = pos[1];
                        pendingZ = pos[2];
                    }
                }
                // The layer is registered only after its position and flags are final.
                ControllerLayer.registerLayer(layer);
                break;
            }

            case 111:
            {
                int l8 = GameScreen2.readUnsignedShort();
                int pos[] = new int[3];
                pos[0] = GameScreen2.pixelsToFixed(GameScreen2.readShort());
                pos[1] = GameScreen2.pixelsToFixed(GameScreen2.readShort());
                // Type 11 layers always sit at a z of 2 pixels, and they also keep their position
                // in whole pixels in offsetX and offsetY.
                pos[2] = GameScreen2.pixelsToFixed(2);
                ControllerLayer layer = (ControllerLayer)ControllerLayer.createOrRecycle(80, 1, pos);
                ((Actor)layer).actorId = l8;
                layer.layerType = 11;
                short word50 = GameScreen2.readShort();
                short word51 = GameScreen2.readShort();
                short word52 = GameScreen2.readShort();
                short word53 = GameScreen2.readShort();
                byte byte12 = GameScreen2.readByte();
                byte byte13 = GameScreen2.readByte();
                short word54 = GameScreen2.readShort();
                short word55 = GameScreen2.readShort();
                int aint[] = new int[7];
                aint[0] = word51;
                aint[1] = word52;
                aint[2] = word53;
                aint[3] = byte12;
                aint[4] = byte13;
                aint[5] = word54;
                aint[6] = word55;
                layer.setParams(aint, 7);
                layer.applyFlag(word50);
                layer.offsetX = GameScreen2.fixedToPixels(pos[0]);
                layer.offsetY = GameScreen2.fixedToPixels(pos[1]);
                ControllerLayer.registerLayer(layer);
                break;
            }

            case 112:
                GameScreen2.storeScript( 8, loadMode==4 );
                break;

            case 113:
            {
                byte byte11 = GameScreen2.readByte();
                short word38 = GameScreen2.readShort();
                // The selector byte picks which of four ControllerLayer ids gets the short. Any
                // other selector value reads the short and changes nothing.
                if(byte11 == 0)
                    ControllerLayer.pauseEventId = word38;
                else
                if(byte11 == 1)
                    ControllerLayer.gameOverEventId = word38;
                else
                if(byte11 == 2)
                    ControllerLayer.mainMenuCinematicId = word38;
                else
                if(byte11 == 3)
                    ControllerLayer.debriefCinematicId = word38;
                (new StringBuffer()).append("s_IGMEvent:").append(ControllerLayer.pauseEventId);
                (new StringBuffer()).append("s_GameOverEvent:").append(ControllerLayer.gameOverEventId);
                (new StringBuffer()).append("s_MainMenu_cinematics:")
                .append(ControllerLayer.mainMenuCinematicId);
                (new StringBuffer()).append("s_Debrief_cinematics:")
                .append(ControllerLayer.debriefCinematicId);
                break;
            }

            case 114:
                // Moves past one byte and then 14 more.
                GameScreen2.readByte();
                GameScreen2.skipData(14);
                break;

            case 120:
                break;

            case 121:
                ControllerLayer.releaseSlots();
                break;

            case 122:
                // Moves past an 8-byte payload.
                GameScreen2.skipData(8);
                break;

            default:
                (new StringBuffer()).append("invalid type: ").append(l).append("!");
                break;
            }
        }

        // The previous data buffer is restored before the slot lookup. Without a tag 2 record,
        // findScript receives -1.
        GameScreen2.restoreDataBuffer();
        GameScreen2.activeSlot = GameScreen2.findScript(word0);
    }

    /**
     * Advances timeline track i of chunk j by the frame time and fires every event group whose
     * mark has been reached. entryEnd[i] is the offset of the track's next group in chunkData, and
     * -1 once the track is finished. entryProgress[i] is the time already covered, in units of
     * stored marks times 100. Between marks, tracks with flag bit 1 glide the camera (type 1) or
     * the track's actor (types 2 and 3). Returns true as soon as event 37, 64 or 73 reports true,
     * which stops updateTracks; otherwise returns false.
     */
    static boolean runTrack(int i, int j)
    {
        int k = GameScreen2.frameDelta;
        // Tracks out of range, already finished, or without an actor are left untouched.
        if(i < GameScreen2.entryCount && i >= 0 && GameScreen2.entryEnd[i] >= 0 && GameScreen2.entryActorIdx[i] >= 0)
        {
            int curTimeValue = GameScreen2.entryProgress[i] + k;
            // Several groups can fire in one call. For example, with progress 0, a frameDelta of
            // 250 and marks 1, 2 and 5, the groups at 100 and 200 fire, and the remaining 50 is
            // spent gliding toward 500.
            do
            {
                // The buffer is pointed at the track's next group on every pass and restored at
                // the end of the pass, so the launch methods read their payload from inside the
                // group.
                GameScreen2.setDataBuffer(GameScreen2.chunkData, GameScreen2.entryEnd[i]);
                int marker1 = GameScreen2.readShort() * 100;
                if(curTimeValue >= marker1)
                {
                    // Progress is set to the mark rather than to the current time, so the loop
                    // comes back for any later mark that has also been passed.
                    GameScreen2.entryProgress[i] = marker1;
                    int trackIndex = i;
                    int headIndex = j;
                    // A group holds its mark short, an event count, and then each event's type
                    // byte followed by the payload its case reads.
                    int eventCount = GameScreen2.readUnsignedByte();
                    for(int currentEvent = 0; currentEvent < eventCount; currentEvent++)
                    {
                        int eventType = GameScreen2.readUnsignedByte();
                        switch(eventType)
                        {
                        default:
                            break;
                        case 21:
                        {
                            // Events 21 and 41 both move the track's actor to a pixel position
                            // converted to fixed point.
                            int px = GameScreen2.pixelsToFixed(GameScreen2.readShort());
                            int py = GameScreen2.pixelsToFixed(GameScreen2.readShort());
                            GameScreen2.setActorPosition(GameScreen2.actorList[GameScreen2.entryActorIdx[trackIndex]], px, py);
                            break;
                        }
                        case 11:
                            launchEvent11();
                            break;
                        case 12:
                            launchEvent12();
                            break;
                        case 13:
                            launchEvent13(headIndex);
                            break;
                        case 22:
                            launchEvent22(trackIndex);
                            break;
                        case 23:
                            launchEvent23(trackIndex);
                            break;
                        case 24:
                            launchEvent24(trackIndex);
                            break;
                        case 25:
                            launchEvent25();
                            break;
                        case 26:
                        {
                            Actor layer2 = GameScreen2.actorList[GameScreen2.entryActorIdx[trackIndex]];
                            launchEvent26(layer2);
                            break;
                        }
                        case 27:
                            launchEvent27(trackIndex);
                            break;
                        case 28:
                            launchEvent28();
                            break;
                        case 29:
                            launchEvent29(trackIndex);
                            break;
                        case 31:
                            launchEvent31();
                            break;
                        case 32:
                            launchEvent32();
                            break;
                        case 34:
                            launchEvent34();
                            break;
                        case 35:
                            launchEvent35();
                            break;
                        case 36:
                            launchEvent36();
                            break;
                        case 37:
                            // A true result from the script returns at once; the remaining events
                            // in this group are not run, and entryEnd is not updated.
                            if(launchEvent37())
                                return true;
                            break;
                        case 38:
                            launchEvent38();
                            break;
                        case 39:
                            launchEvent39();
                            break;
                        case 41:
                        {
                            int px2 = GameScreen2.readShort();
                            int py2 = GameScreen2.readShort();
                            int x_ = GameScreen2.pixelsToFixed(px2);
                            int y_ = GameScreen2.pixelsToFixed(py2);
                            GameScreen2.setActorPosition(GameScreen2.actorList[GameScreen2.entryActorIdx[trackIndex]], x_, y_);
                            break;
                        }
                        case 42:
                        {
                            int anim = GameScreen2.readUnsignedByte();
                            launchEvent42(trackIndex, anim);
                            break;
                        }
                        case 43:
                            launchEvent43(trackIndex);
                            break;
                        case 44:
                            launchEvent44(trackIndex);
                            break;
                        case 45:
                            launchEvent45(trackIndex);
                            break;
                        case 46:
                            launchEvent46();
                            break;
                        case 47:
                        {
                            // Sets the tile z of the track's actor directly from the short.
                            short z = GameScreen2.readShort();
                            GameScreen2.actorList[GameScreen2.entryActorIdx[trackIndex]].setTileZ(z);
                            break;
                        }
                        case 48:
                            launchEvent48();
                            break;
                        case 50:
                            launchEvent50();
                            break;
                        case 51:
                            launchEvent51();
                            break;
                        case 52:
                            launchEvent52();
                            break;
                        case 53:
                            launchEvent53();
                            break;
                        case 54:
                            launchEvent54();
                            break;
                        case 55:
                            launchEvent55();
                            break;
                        case 56:
                            launchEvent56(trackIndex);
                            break;
                        case 57:
                            launchEvent57();
                            break;
                        case 58:
                            launchEvent58();
                            break;
                        case 59:
                            launchEvent59();
                            break;
                        case 69:
                            launchEvent69();
                            break;
                        case 60:
                            launchEvent60();
                            break;
                        case 61:
                            launchEvent61();
                            break;
                        case 62:
                            launchEvent62();
                            break;
                        case 63:
                            launchEvent63();
                            break;
                        case 64:
                            if(launchEvent64())
                                return true;
                            break;
                        case 65:
                            launchEvent65();
                            break;
                        case 66:
                            launchEvent66();
                            break;
                        case 67:
                            launchEvent67();
                            break;
                        case 68:
                            launchEvent68();
                            break;
                        case 70:
                            launchEvent70();
                            break;
                        case 71:
                            launchEvent71();
                            break;
                        case 72:
                            launchEvent72();
                            break;
                        case 73:
                            if(launchEvent73())
                                return true;
                            break;
                        case 74:
                            launchEvent74();
                            break;
                        case 75:
                            launchEvent75();
                            break;
                        case 76:
                            launchEvent76();
                            break;
                        case 77:
                            GameScreen2.clearBlackout();
                            break;
                        case 78:
                            launchEvent78();
                            break;
                        case 79:
                            launchEvent79();
                            break;
                        case 80:
                            launchEvent80();
                            break;
                        case 81:
                            launchEvent81();
                            break;
                        case 82:
                            launchEvent82();
                            break;
                        case 83:
                            launchEvent83();
                            break;
                        case 84:
                            launchEvent84();
                            break;
                        case 85:
                            launchEvent85();
                            break;
                        case 86:
                            launchEvent86();
                            break;
                        case 87:
                            launchEvent87();
                            break;
                        case 88:
                            launchEvent88();
                            break;

                        case 89:
                        {
                            // Ten shorts are passed to ControllerLayer.setup in the order they are
                            // stored.
                            int unlockStage = GameScreen2.readShort();
                            int unlockIdx = GameScreen2.readShort();
                            int w1 = GameScreen2.readShort();
                            int w2 = GameScreen2.readShort();
                            int w3 = GameScreen2.readShort();
                            int w4 = GameScreen2.readShort();
                            int w5 = GameScreen2.readShort();
                            int w6 = GameScreen2.readShort();
                            int w7 = GameScreen2.readShort();
                            int w8 = GameScreen2.readShort();
                            int unlockValues[] = new int[10];
                            unlockValues[0] = unlockStage;
                            unlockValues[1] = unlockIdx;
                            unlockValues[2] = w1;
                            unlockValues[3] = w2;
                            unlockValues[4] = w3;
                            unlockValues[5] = w4;
                            unlockValues[6] = w5;
                            unlockValues[7] = w6;
                            unlockValues[8] = w7;
                            unlockValues[9] = w8;
                            ControllerLayer.setup(unlockValues);
                            break;
                        }

                        case 91:
                        {
                            int duration = GameScreen2.readShort();
                            GameScreen2.setBlackout(duration);
                            break;
                        }

                        case 92:
                        {
                            byte spriteA = GameScreen2.readByte();
                            byte spriteB = GameScreen2.readByte();
                            byte spriteC = GameScreen2.readByte();
                            byte spriteD = GameScreen2.readByte();
                            (new StringBuffer()).append("LoadSprite(").append(spriteA).append(", ").append(spriteB).append(", ").append(spriteC).append(", ").append(spriteD).append(")");
                            // Loads up to four sprites on demand, one per range: A into slots 0 to
                            // 5 from F13, B into 15 to 17 from F16, C into 18 to 30 from F17, and
                            // D into 11 to 14 from F14. A negative or out-of-range byte, or a slot
                            // that is already filled, loads nothing for that range. Each load
                            // opens and closes its file at once and registers the sprite as a HUD
                            // sprite under the same index.
                            if(GameScreen2.sprites == null)
                                break;
                            boolean dirty = false;
                            int loadIndex = spriteA;
                            if(spriteA >= 0 && spriteA < 6 && GameScreen2.sprites[loadIndex] == null)
                            {
                                GameCanvas.loadResource("/F13.png");
                                GameScreen2.sprites[loadIndex] = GameScreen2.loadSpriteSimple(spriteA, 1, false, false, loadIndex);
                                GameCanvas.closeStream();
                                GameScreen2.setHudSprite(loadIndex, GameScreen2.sprites[loadIndex]);
                                dirty = true;
                            }
                            int pendingIndex = spriteB + 15;
                            if(spriteB >= 0 && spriteB < 3 && GameScreen2.sprites[pendingIndex] == null)
                            {
                                GameCanvas.loadResource("/F16.png");
                                GameScreen2.sprites[pendingIndex] = GameScreen2.loadSpriteSimple(spriteB, 1, false, false, pendingIndex);
                                GameCanvas.closeStream();
                                GameScreen2.setHudSprite(pendingIndex, GameScreen2.sprites[pendingIndex]);
                                dirty = true;
                            }
                            int pendingIndex2 = spriteC + 18;
                            if(spriteC >= 0 && spriteC < 13 && GameScreen2.sprites[pendingIndex2] == null)
                            {
                                GameCanvas.loadResource("/F17.png");
                                GameScreen2.sprites[pendingIndex2] = GameScreen2.loadSpriteSimple(spriteC, 1, false, false, pendingIndex2);
                                GameCanvas.closeStream();
                                GameScreen2.setHudSprite(pendingIndex2, GameScreen2.sprites[pendingIndex2]);
                                dirty = true;
                            }
                            int pendingIndex3 = spriteD + 11;
                            if(spriteD >= 0 && spriteD < 4 && GameScreen2.sprites[pendingIndex3] == null)
                            {
                                GameCanvas.loadResource("/F14.png");
                                GameScreen2.sprites[pendingIndex3] = GameScreen2.loadSpriteSimple(spriteD, 1, true, true, pendingIndex3);
                                GameCanvas.closeStream();
                                GameScreen2.setHudSprite(pendingIndex3, GameScreen2.sprites[pendingIndex3]);
                                dirty = true;
                            }
                            break;
                        }

                        case 93:
                        {
                            byte spriteA2 = GameScreen2.readByte();
                            byte spriteB2 = GameScreen2.readByte();
                            byte spriteC2 = GameScreen2.readByte();
                            byte spriteD2 = GameScreen2.readByte();
                            (new StringBuffer()).append("UnloadSprite(").append(spriteA2).append(", ").append(spriteB2).append(", ").append(spriteC2).append(", ").append(spriteD2).append(")");
                            // Releases sprites with the same mapping as event 92, except that D
                            // accepts 0 to 10, giving slots 11 to 21. Only filled slots are
                            // cleared from the HUD and released, and a garbage collection runs
                            // when at least one was released.
                            if(GameScreen2.sprites == null)
                                break;
                            boolean changed = false;
                            int removeIndex = spriteA2;
                            if(spriteA2 >= 0 && spriteA2 < 6 && GameScreen2.sprites[removeIndex] != null)
                            {
                                GameScreen2.clearHudSprite(removeIndex);
                                GameScreen2.releaseSprite(removeIndex);
                                changed = true;
                            }
                            int removeIndex2 = spriteB2 + 15;
                            if(spriteB2 >= 0 && spriteB2 < 3 && GameScreen2.sprites[removeIndex2] != null)
                            {
                                GameScreen2.clearHudSprite(removeIndex2);
                                GameScreen2.releaseSprite(removeIndex2);
                                changed = true;
                            }
                            int removeIndex3 = spriteC2 + 18;
                            if(spriteC2 >= 0 && spriteC2 < 13 && GameScreen2.sprites[removeIndex3] != null)
                            {
                                GameScreen2.clearHudSprite(removeIndex3);
                                GameScreen2.releaseSprite(removeIndex3);
                                changed = true;
                            }
                            int removeIndex4 = spriteD2 + 11;
                            if(spriteD2 >= 0 && spriteD2 < 11 && GameScreen2.sprites[removeIndex4] != null)
                            {
                                GameScreen2.clearHudSprite(removeIndex4);
                                GameScreen2.releaseSprite(removeIndex4);
                                changed = true;
                            }
                            if(changed)
                                System.gc();
                            break;
                        }

                        case 94:
                            // The flash takes a short followed by an int, 6 payload bytes in
                            // total.
                            GameScreen2.flashScreen(GameScreen2.readShort(), GameScreen2.readInt());
                            break;

                        case 95:
                        {
                            // Key state is cleared for every value. 0 switches to the MOREGAME
                            // screen and 1 to the EXIT screen, both with the URL from the script
                            // configuration; other values switch nothing.
                            byte shouldPreview = GameScreen2.readByte();
                            GameCanvas.clearKeyState();
                            if(shouldPreview == 0)
                            {
                                GameScreen2.noop2();
                                GameScreen.switchStage(GameCanvas.instance, "MOREGAME", 1, JYWrapper.script.getString("CNF", "URL"));
                            } else
                            if(shouldPreview == 1)
                            {
                                GameScreen.switchStage(GameCanvas.instance, "EXIT", 1, JYWrapper.script.getString("CNF", "URL"));
                            }
                            break;
                        }
                        }
                    }

                    // Reaching entryStart + entryLength finishes the track: entryEnd becomes -1,
                    // and the loop ends.
                    if(GameScreen2.getDataPosition() >= GameScreen2.entryStart[i] + GameScreen2.entryLength[i])
                    {
                        curTimeValue = 0;
                        GameScreen2.entryEnd[i] = -1;
                    } else
                    {
                        // Otherwise, the next group's offset is saved, and its mark and event
                        // count are peeked to prepare gliding. The next pass reads them again from
                        // entryEnd.
                        GameScreen2.entryEnd[i] = GameScreen2.getDataPosition();
                        int curTime = GameScreen2.entryProgress[i];
                        int queueTime = GameScreen2.readShort();
                        queueTime *= 100;
                        int queueCount = GameScreen2.readUnsignedByte();
                        switch(GameScreen2.entryType[i])
                        {
                        default:
                            break;
                        case 1: // '\001'
                        case 2: // '\002'
                        case 3: // '\003'
                            // look ahead for the next move event to derive the per-tick step
                            int k4;
                            // The event carrying the target point is 11 for camera tracks (type
                            // 1), 21 for type 2, and 41 for type 3.
                            if(3 == GameScreen2.entryType[i])
                                k4 = 41;
                            else
                            if(2 == GameScreen2.entryType[i])
                                k4 = 21;
                            else
                                k4 = 11;
                            int k2 = GameScreen2.readUnsignedByte();
                            int l3 = 1;
                            // Events before the target one are passed with skipEvent, at most
                            // queueCount - 1 of them. For example, on a type 2 track with a count
                            // of 3 and event types 22 then 21, event 22 is skipped (2 bytes) and
                            // 21 ends the search.
                            do
                            {
                                if(l3 >= queueCount || k2 == k4)
                                    break;
                                skipEvent(k2);
                                k2 = GameScreen2.readUnsignedByte();
                                l3++;
                            } while(true);
                            // Both steps reset to 0 first, so a group without the target event
                            // makes the track stand still.
                            GameScreen2.entryCounter[i] = 0;
                            GameScreen2.entryTimer[i] = 0;
                            if(k2 == k4)
                            {
                                int currentValueX;
                                int currentValueY;
                                if(1 == GameScreen2.entryType[i])
                                {
                                    currentValueX = GameScreen2.cameraX;
                                    currentValueY = GameScreen2.cameraY;
                                } else
                                {
                                    currentValueX = GameScreen2.actorList[GameScreen2.entryActorIdx[i]].x;
                                    currentValueY = GameScreen2.actorList[GameScreen2.entryActorIdx[i]].y;
                                }
                                int targetValueX = GameScreen2.pixelsToFixed(GameScreen2.readShort());
                                int targetValueY = GameScreen2.pixelsToFixed(GameScreen2.readShort());
                                // Steps are set only when the next mark is more than 100 units
                                // away, and a negative target leaves that axis at 0. For example,
                                // x 1000, target 3000, curTime 200 and next mark 1200 give (3000 -
                                // 1000) / 1000 = 2 per unit. Integer division drops any remainder.
                                if(queueTime - curTime > 100)
                                {
                                    if(targetValueX >= 0)
                                        GameScreen2.entryCounter[i] = (targetValueX - currentValueX) / (queueTime - curTime);
                                    if(targetValueY >= 0)
                                        GameScreen2.entryTimer[i] = (targetValueY - currentValueY) / (queueTime - curTime);
                                }
                            }
                            break;
                        }
                    }
                } else
                if((GameScreen2.entryFlags[i] & 1) != 0)
                {
                    // Between marks, flag bit 1 moves the target by step times elapsed units;
                    // without that flag, time simply accrues.
                    switch(GameScreen2.entryType[i])
                    {
                    default:
                        break;
                    case 0:
                        // Type 0 tracks only accrue time.
                        GameScreen2.entryProgress[i] = curTimeValue;
                        break;
                    case 1:
                    {
                        int x = GameScreen2.cameraX;
                        int y = GameScreen2.cameraY;
                        int elapsed = curTimeValue - GameScreen2.entryProgress[i];
                        // For example, a step of 2 with 50 units elapsed moves the camera by 100
                        // fixed-point units.
                        GameScreen2.setCamera(x + GameScreen2.entryCounter[i] * elapsed, y + GameScreen2.entryTimer[i] * elapsed);
                        GameScreen2.entryProgress[i] = curTimeValue;
                        break;
                    }
                    case 2: // '\002'
                    case 3: // '\003'
                    {
                        Actor layer1 = GameScreen2.actorList[GameScreen2.entryActorIdx[i]];
                        int actorX = layer1.x;
                        int actorY = layer1.y;
                        int elapsed = curTimeValue - GameScreen2.entryProgress[i];
                        actorX += GameScreen2.entryCounter[i] * elapsed;
                        actorY += GameScreen2.entryTimer[i] * elapsed;
                        GameScreen2.setActorPosition(GameScreen2.actorList[GameScreen2.entryActorIdx[i]], actorX, actorY);
                        GameScreen2.entryProgress[i] = curTimeValue;
                        break;
                    }
                    }
                } else
                {
                    GameScreen2.entryProgress[i] = curTimeValue;
                }
                GameScreen2.restoreDataBuffer();
            } while(GameScreen2.entryEnd[i] >= 0 && curTimeValue > GameScreen2.entryProgress[i]);
            return false;
        }
        return false;
    }

    /**
     * Moves the cursor past one event's payload without running it, for the look-ahead in
     * runTrack. Each size must equal what the event's own case reads: 13 reads a byte and two
     * shorts (5), 29 a short, a byte and a short (5), 61 eleven shorts (22), 89 ten shorts (20),
     * and 94 a short and an int (6). Events with no payload, and types not listed, move nothing.
     */
    static void skipEvent(int eventType)
    {
        switch(eventType)
        {
        default:
            break;
        case 21:
            GameScreen2.skipData(4);
            break;
        case 11:
            GameScreen2.skipData(4);
            break;
        case 41:
            GameScreen2.skipData(4);
            break;
        case 12:
            GameScreen2.skipData(4);
            break;

        case 13:
            GameScreen2.skipData(5);
            break;

        case 32:
            GameScreen2.skipData(2);
            break;

        case 31:
            GameScreen2.skipData(4);
            break;

        case 28:
            GameScreen2.skipData(8);
            break;

        case 22:
            GameScreen2.skipData(2);
            break;

        case 23:
            GameScreen2.skipData(4);
            break;

        case 24:
            GameScreen2.skipData(4);
            break;

        case 26:
            GameScreen2.skipData(2);
            break;

        case 27:
            GameScreen2.skipData(2);
            break;

        case 29:
            GameScreen2.skipData(5);
            break;

        case 25:
            GameScreen2.skipData(8);
            break;

        case 36:
            GameScreen2.skipData(8);
            break;
        case 34:
            GameScreen2.skipData(4);
            break;

        case 35:
            GameScreen2.skipData(6);
            break;

        case 37:
            // Event 37 reads its short instead of skipping over it.
            GameScreen2.readShort();
            break;

        case 38:
            GameScreen2.skipData(4);
            break;

        case 39:
            GameScreen2.skipData(6);
            break;

        case 42:
            GameScreen2.skipData(1);
            break;

        case 43:
            GameScreen2.skipData(4);
            break;

        case 44:
            GameScreen2.skipData(4);
            break;

        case 45:
        case 46:
        case 47:
            GameScreen2.skipData(2);
            break;

        case 48:
            GameScreen2.skipData(8);
            break;

        case 50:
            GameScreen2.skipData(2);
            break;

        case 51:
            GameScreen2.skipData(2);
            break;

        case 52:
            GameScreen2.skipData(4);
            break;

        case 53:
            GameScreen2.skipData(6);
            break;

        case 54:
            GameScreen2.skipData(1);
            break;

        case 55:
            GameScreen2.skipData(2);
            break;

        case 57:
            GameScreen2.skipData(2);
            break;

        case 77:
            break;

        case 58:
            break;

        case 69:
            GameScreen2.skipData(4);
            break;

        case 60:
            GameScreen2.skipData(4);
            break;

        case 61:
            GameScreen2.skipData(22);
            break;

        case 62:
            GameScreen2.skipData(5);
            break;

        case 63:
            break;

        case 64:
            GameScreen2.skipData(6);
            break;

        case 65:
            GameScreen2.skipData(12);
            break;

        case 66:
            GameScreen2.skipData(1);
            break;
        case 67:
            GameScreen2.skipData(4);
            break;
        case 68:
            GameScreen2.skipData(2);
            break;
        case 70:
            GameScreen2.skipData(4);
            break;
        case 71:
            GameScreen2.skipData(10);
            break;

        case 72:
            GameScreen2.skipData(8);
            break;

        case 73:
            GameScreen2.skipData(8);
            break;

        case 56: // '8'
            break;

        case 74: // 'J'
            GameScreen2.skipData(2);
            break;

        case 75: // 'K'
            GameScreen2.skipData(9);
            break;

        case 76: // 'L'
            GameScreen2.skipData(4);
            break;

        case 78: // 'N'
            GameScreen2.skipData(1);
            break;

        case 79: // 'O'
            GameScreen2.skipData(4);
            break;

        case 86:
            GameScreen2.skipData(2);
            break;

        case 88:
            break;

        case 87:
            GameScreen2.skipData(2);
            break;

        case 80:
            GameScreen2.skipData(2);
            break;

        case 81:
            GameScreen2.skipData(2);
            break;

        case 82:
            GameScreen2.skipData(4);
            break;

        case 59:
            GameScreen2.skipData(1);
            break;

        case 92:
            GameScreen2.skipData(4);
            break;

        case 93:
            GameScreen2.skipData(4);
            break;

        case 94: // '^'
            GameScreen2.skipData(6);
            break;

        case 95: // '_'
            GameScreen2.skipData(1);
            break;

        case 90: // 'Z'
            break;

        case 89: // 'Y'
            GameScreen2.skipData(20);
            break;

        case 91: // '['
            GameScreen2.skipData(2);
            break;

        case 84: // 'T'
            GameScreen2.skipData(1);
            break;

        case 83: // 'S'
            GameScreen2.skipData(1);
            break;

        case 85: // 'U'
            break;
        }
    }

    /**
     * Scrolls to a pixel position. A negative coordinate keeps the camera's current value on that
     * axis. The camera stops following any actor, and viewX and viewY record the same point.
     */
    private static void launchEvent11()
    {
        int k = GameScreen2.readShort();
        int l = GameScreen2.readShort();
        int k5 = k;
        int l5 = l;
        if(k < 0)
            k5 = GameScreen2.fixedToPixels(GameScreen2.cameraX) ;
        if(l < 0)
            l5 = GameScreen2.fixedToPixels(GameScreen2.cameraY) ;
        GameScreen2.scrollTo(k5, l5);
        GameScreen2.setCameraTarget((Actor)null);
        GameScreen2.viewX = k5;
        GameScreen2.viewY = l5;
    }

    /**
     * Subtracts 88 and 110 pixels from the stored point to get the camera position, so x 200 gives
     * camera x 112. A negative coordinate adds the offsets to the current camera first, which
     * leaves that axis where it is.
     */
    private static void launchEvent12()
    {
        short pivotXRaw = GameScreen2.readShort();
        short pivotYRaw = GameScreen2.readShort();
        int pivotX = pivotXRaw < 0 ? GameScreen2.fixedToPixels(GameScreen2.cameraX) + 88 : pivotXRaw;
        int pivotY = pivotYRaw < 0 ? GameScreen2.fixedToPixels(GameScreen2.cameraY) + 110 : pivotYRaw;
        int camX = pivotX - 88;
        int camY = pivotY - 110;
        GameScreen2.scrollTo(camX, camY);
        GameScreen2.setCameraTarget((Actor)null);
    }

    /**
     * The byte is an index within chunk headIndex's tracks. getChunkOffset plus that index gives
     * the track whose actor the camera targets, with 500 as the second argument. The two shorts
     * are read only to move past them.
     */
    private static void launchEvent13(int headIndex)
    {
        int k = GameScreen2.readUnsignedByte();
        GameScreen2.readShort();
        GameScreen2.readShort();
        int actorOffset = GameScreen2.getChunkOffset(headIndex);
        int k4 = actorOffset + k;
        int liveSlot = GameScreen2.entryActorIdx[k4];
        Actor liveActor = GameScreen2.actorList[liveSlot];
        GameScreen2.initCameraTarget(liveActor, 500);
    }

    /**
     * Sets the animation of the track's actor from a short.
     */
    private static void launchEvent22(int trackIndex)
    {
        int p0 = GameScreen2.readShort();
        int actorSlot = GameScreen2.entryActorIdx[trackIndex];
        Actor actor = GameScreen2.actorList[actorSlot];
        GameScreen2.setActorAnimation(actor, p0);
    }

    /**
     * Sets the bits of a 4-byte mask on the track's actor. Event 43 does the same.
     */
    private static void launchEvent23(int trackIndex)
    {
        int mask = GameScreen2.readInt();
        int actorSlot = GameScreen2.entryActorIdx[trackIndex];
        Actor actor = GameScreen2.actorList[actorSlot];
        GameScreen2.setActorFlag(actor, mask, true);
    }

    /**
     * Clears the bits of a 4-byte mask on the track's actor. Event 44 does the same.
     */
    private static void launchEvent24(int trackIndex)
    {
        int mask = GameScreen2.readInt();
        int actorSlot = GameScreen2.entryActorIdx[trackIndex];
        Actor actor = GameScreen2.actorList[actorSlot];
        GameScreen2.setActorFlag(actor, mask, false);
    }

    /**
     * Consumes two ints, the 8 bytes that skipEvent also passes for this type.
     */
    private static void launchEvent25()
    {
        int flags = GameScreen2.readInt();
        int mask = GameScreen2.readInt();
    }

    /**
     * Sets tile z on the actor that runTrack passes in, which is the track's actor.
     */
    private static void launchEvent26(Actor layer)
    {
        short z = GameScreen2.readShort();
        layer.setTileZ(z);
    }

    /**
     * Stores a short in the track actor's actionParam.
     */
    private static void launchEvent27(int trackIndex)
    {
        int p0 = GameScreen2.readShort();
        int actorSlot = GameScreen2.entryActorIdx[trackIndex];
        GameScreen2.actorList[actorSlot].actionParam = p0;
    }

    /**
     * Consumes four shorts, the 8 bytes that skipEvent passes for this type.
     */
    private static void launchEvent28()
    {
        int receiverId = GameScreen2.readShort();
        int index = GameScreen2.readShort();
        int valueA = GameScreen2.readShort();
        int valueB = GameScreen2.readShort();
    }

    /**
     * Plays a random animation between animBase and animBase + animRange on the track's actor,
     * with 1 as the second argument. If the layer is found, the actor is also shown at a random
     * spot inside that layer's frame, 10 pixels in from the frame's top-left corner. If either
     * frame is unavailable, the spot is 0, 0.
     */
    private static void launchEvent29(int trackIndex)
    {
        short animBase = GameScreen2.readShort();
        byte animRange = GameScreen2.readByte();
        short layerId = GameScreen2.readShort();
        int animId = GameCanvas.randomRange(animBase, animBase + animRange);
        int actorSlot = GameScreen2.entryActorIdx[trackIndex];
        GameScreen2.actorList[actorSlot].playAnim(animId, 1);

        ControllerLayer target = ControllerLayer.getLayer(layerId);
        if(target == null)
            return;

        // place the actor at a random spot inside the target's frame
        int[] targetBox = target.getFrameBounds();
        int[] sourceBox = GameScreen2.actorList[actorSlot].getPrevFrameBounds();
        int offsetX;
        int offsetY;
        if(targetBox != null && sourceBox != null)
        {
            // For example, a 100-wide target frame and a 30-wide source frame give diffW 70 and a
            // range of 50, so offsetX is the target's left edge plus 10 to 60. Ranges below 0 are
            // clamped to 0.
            int diffW = targetBox[2] - targetBox[0] - (sourceBox[2] - sourceBox[0]);
            int diffH = targetBox[3] - targetBox[1] - (sourceBox[3] - sourceBox[1]);
            int offsetRangeW;
            if((offsetRangeW = diffW - 20) < 0) offsetRangeW = 0;
            int offsetRangeH;
            if((offsetRangeH = diffH - 20) < 0) offsetRangeH = 0;
            offsetX = targetBox[0] + 10 + GameCanvas.randomRange(0, offsetRangeW);
            offsetY = targetBox[1] + 10 + GameCanvas.randomRange(0, offsetRangeH);
        } else
        {
            offsetX = 0;
            offsetY = 0;
        }

        ((ControllerLayer)GameScreen2.actorList[actorSlot]).show();
        GameScreen2.actorList[actorSlot].setTilePos(offsetX, offsetY);
        GameScreen2.noopWithId(5);
    }

    /**
     * Consumes two shorts, the 4 bytes that skipEvent passes for this type.
     */
    private static void launchEvent31()
    {
        int delay = GameScreen2.readShort();
        int targetId = GameScreen2.readShort();
    }

    /**
     * Consumes one short, the 2 bytes that skipEvent passes.
     */
    private static void launchEvent32()
    {
        int count = GameScreen2.readShort();
    }

    /**
     * Consumes two shorts, matching skipEvent's 4 bytes.
     */
    private static void launchEvent34()
    {
        int interval = GameScreen2.readShort();
        int count = GameScreen2.readShort();
    }

    /**
     * Consumes three shorts, matching skipEvent's 6 bytes.
     */
    private static void launchEvent35()
    {
        int interval = GameScreen2.readShort();
        int count = GameScreen2.readShort();
        int id = GameScreen2.readShort();
    }

    /**
     * Consumes four shorts, matching skipEvent's 8 bytes.
     */
    private static void launchEvent36()
    {
        int a = GameScreen2.readShort();
        int b = GameScreen2.readShort();
        int c = GameScreen2.readShort();
        int d = GameScreen2.readShort();
    }

    /**
     * Runs the script with this id. Its boolean result is what runTrack uses to stop the track
     * loop.
     */
    private static boolean launchEvent37()
    {
        short conditionId = GameScreen2.readShort();
        return GameScreen2.runScriptById(conditionId);
    }

    /**
     * Consumes two shorts, matching skipEvent's 4 bytes.
     */
    private static void launchEvent38()
    {
        short value = GameScreen2.readShort();
        short value2 = GameScreen2.readShort();
    }

    /**
     * Consumes three shorts, matching skipEvent's 6 bytes.
     */
    private static void launchEvent39()
    {
        short value = GameScreen2.readShort();
        short soundId = GameScreen2.readShort();
        GameScreen2.readShort();
    }

    /**
     * The mode is the unsigned byte that runTrack read for event 42, and it is applied as the
     * actor's animation.
     */
    private static void launchEvent42(int trackIndex, int mode)
    {
        int actorSlot = GameScreen2.entryActorIdx[trackIndex];
        GameScreen2.setActorAnimation(GameScreen2.actorList[actorSlot], mode);
    }

    private static void launchEvent43(int trackIndex)
    {
        int mask = GameScreen2.readInt();
        int actorSlot = GameScreen2.entryActorIdx[trackIndex];
        Actor actor = GameScreen2.actorList[actorSlot];
        GameScreen2.setActorFlag(actor, mask, true);
    }

    private static void launchEvent44(int trackIndex)
    {
        int mask = GameScreen2.readInt();
        int actorSlot = GameScreen2.entryActorIdx[trackIndex];
        Actor actor = GameScreen2.actorList[actorSlot];
        GameScreen2.setActorFlag(actor, mask, false);
    }

    private static void launchEvent45(int trackIndex)
    {
        short state = GameScreen2.readShort();
        int actorSlot = GameScreen2.entryActorIdx[trackIndex];
        // Sets the palette on the sprite held by the track actor's animation, so that actor must
        // have an animation.
        GameScreen2.actorList[actorSlot].anim.sprite.setPalette(state);
    }

    /**
     * Consumes one short, matching skipEvent's 2 bytes.
     */
    private static void launchEvent46()
    {
        short p0 = GameScreen2.readShort();
    }

    /**
     * Consumes two ints, matching skipEvent's 8 bytes.
     */
    private static void launchEvent48()
    {
        int p0 = GameScreen2.readInt();
        int p1 = GameScreen2.readInt();
    }

    /**
     * Disables the actor with this id; an id with no actor is ignored.
     */
    private static void launchEvent50()
    {
        short id = GameScreen2.readShort();
        Actor actor = Actor.findActorById(id);
        if(actor != null)
            actor.disable();
    }

    /**
     * Marks the actor with this id as dead; an id with no actor does nothing.
     */
    private static void launchEvent51()
    {
        short id = GameScreen2.readShort();
        Actor target = Actor.findActorById(id);
        if(target != null)
            target.setDead();
        else
        {
            (new StringBuffer()).append("try to destroy a null actor:").append(id);
        }
    }

    /**
     * The stage id is mapped through mapStageIndex before its text is shown for the given
     * duration.
     */
    private static void launchEvent52()
    {
        short stageId = GameScreen2.readShort();
        short duration = GameScreen2.readShort();
        int mappedStage = GameScreen2.mapStageIndex(stageId);
        GameScreen2.showStageText(mappedStage, duration);
    }

    /**
     * While inTimeline is set, the 6 payload bytes are skipped and no dialog is queued. Otherwise
     * the three shorts go to queueAction in the order read, with -1 as the second argument.
     */
    private static void launchEvent53()
    {
        if(GameScreen2.inTimeline)
        {
            GameScreen2.skipData(6);
            return;
        }

        short p0 = GameScreen2.readShort();
        short p1 = GameScreen2.readShort();
        short p2 = GameScreen2.readShort();
        (new StringBuffer()).append("StartDialog(").append(p0).append(", ").append(p1).append(", ").append(p2).append(")");
        GameScreen2.queueAction(p0, -1, p1, p2);
    }

    /**
     * Passes a boolean straight to setControlsEnabled; skipEvent counts 1 byte for this payload.
     */
    private static void launchEvent54()
    {
        boolean flag = GameScreen2.readBoolean();
        GameScreen2.setControlsEnabled(flag);
    }

    /**
     * Code -1 calls noop2, codes below 4 go to noopWithFlag with the boolean, and larger codes go
     * to noopWithId only outside a timeline.
     */
    private static void launchEvent55()
    {
        byte code = GameScreen2.readByte();
        boolean extra = GameScreen2.readBoolean();
        if(code == -1)
        {
            GameScreen2.noop2();
            return;
        }
        if(code < 4)
        {
            GameScreen2.noopWithFlag(code, extra);
            return;
        }

        if(!GameScreen2.inTimeline)
            GameScreen2.noopWithId(code);
    }

    /**
     * Sets bit 2 in the track's flags. The event has no payload, and skipEvent passes nothing for
     * it.
     */
    private static void launchEvent56(int trackIndex)
    {
        GameScreen2.entryFlags[trackIndex] |= 2;
    }

    /**
     * The duration is read before the inTimeline check, so the payload is consumed whether or not
     * the shake starts.
     */
    private static void launchEvent57()
    {
        short duration = GameScreen2.readShort();
        if(GameScreen2.inTimeline)
            return;
        GameScreen2.startShake(duration, 1, 1, 40);
    }

    /**
     * Saves settings and sets the canvas game state to -1. The event has no payload.
     */
    private static void launchEvent58()
    {
        GameScreen2.saveSettings();
        GameCanvas.gameState = -1;
    }

    /**
     * Consumes one boolean, matching skipEvent's 1 byte.
     */
    private static void launchEvent59()
    {
        boolean flag = GameScreen2.readBoolean();
    }

    /**
     * Consumes two shorts, matching skipEvent's 4 bytes.
     */
    private static void launchEvent60()
    {
        short p0 = GameScreen2.readShort();
        short p1 = GameScreen2.readShort();
    }

    /**
     * Reads up to five choices and drops the negative ones, moving the selection index down for
     * each one dropped at or before it. For example, choices 3, -1, 5, -1, 7 with selection 2 give
     * 3, 5, 7 with selection 1, still pointing at 5. If the selected choice itself is negative,
     * the selection can fall below 0, and then nothing is queued.
     */
    private static void launchEvent61()
    {
        if(GameScreen2.inTimeline)
        {
            GameScreen2.skipData(22);
            return;
        }

        short dialogId = GameScreen2.readShort();
        short soundId = GameScreen2.readShort();
        short speakerId = GameScreen2.readShort();
        int[] choices = new int[5];
        choices[0] = GameScreen2.readShort();
        choices[1] = GameScreen2.readShort();
        choices[2] = GameScreen2.readShort();
        choices[3] = GameScreen2.readShort();
        choices[4] = GameScreen2.readShort();
        int selected = GameScreen2.readShort();
        int valid = 0;
        int[] filtered = new int[5];
        // drop negative choices and shift the selection accordingly
        for(int i = 0; i < choices.length; i++)
        {
            if(choices[i] < 0)
            {
                if(i <= selected)
                    selected--;
            } else
            {
                filtered[valid] = choices[i];
                valid++;
            }
        }
        // The last two shorts are read before the check, so all 22 payload bytes are consumed even
        // when nothing is queued.
        short p8 = GameScreen2.readShort();
        short p9 = GameScreen2.readShort();
        if(valid <= 0 || selected < 0)
            return;
        GameScreen2.queueSelection(dialogId, soundId, speakerId, filtered, valid, selected, p8, p9);
    }

    /**
     * Outside a timeline, starts a fade from a byte and two shorts; inside one, skips those 5
     * bytes.
     */
    private static void launchEvent62()
    {
        if(GameScreen2.inTimeline)
        {
            GameScreen2.skipData(5);
            return;
        }
        byte p0 = GameScreen2.readByte();
        short p1 = GameScreen2.readShort();
        short p2 = GameScreen2.readShort();
        GameScreen2.startFade(p0, p1, p2);
    }

    /**
     * Has no payload and has no effect in either branch.
     */
    private static void launchEvent63()
    {
        if(GameScreen2.inTimeline)
        {
        }
    }

    /**
     * Loads the chunk found for chunkId with the repeat count and the two flags. A true result
     * ends runTrack at once.
     */
    private static boolean launchEvent64()
    {
        short chunkId = GameScreen2.readShort();
        short repeat = GameScreen2.readShort();
        boolean immediate = GameScreen2.readBoolean();
        boolean loop = GameScreen2.readBoolean();
        return GameScreen2.loadStage(GameScreen2.findChunkIndex(chunkId), repeat, immediate, loop);
    }

    /**
     * Consumes six shorts, matching skipEvent's 12 bytes.
     */
    private static void launchEvent65()
    {
        short triggered = GameScreen2.readShort();
        short enabled = GameScreen2.readShort();
        short mute = GameScreen2.readShort();
        short paused = GameScreen2.readShort();
        short noInput = GameScreen2.readShort();
        short fastForward = GameScreen2.readShort();
    }

    /**
     * Always makes the cutscene skippable; the boolean is read only to consume it.
     */
    private static void launchEvent66()
    {
        GameScreen2.cutsceneSkippable = true;
        boolean flag = GameScreen2.readBoolean();
    }

    /**
     * The leading short is dropped. The spell id and amount are unsigned bytes, and nothing is
     * granted when there is no player.
     */
    private static void launchEvent67()
    {
        GameScreen2.readShort();
        int spellId = GameScreen2.readUnsignedByte();
        int amount = GameScreen2.readUnsignedByte();
        SpellCaster actor = GameScreen2.player;
        if(actor != null)
            actor.gainSpell(spellId, amount);
    }

    /**
     * Passes the id to spawnPlayer.
     */
    private static void launchEvent68()
    {
        short id = GameScreen2.readShort();
        GameScreen2.spawnPlayer(id);
    }

    /**
     * Consumes two shorts, matching skipEvent's 4 bytes.
     */
    private static void launchEvent69()
    {
        int x = GameScreen2.readShort();
        int y = GameScreen2.readShort();
    }

    /**
     * Adds delta to the health of the actor with this id; an id with no actor is ignored.
     */
    private static void launchEvent70()
    {
        short id = GameScreen2.readShort();
        short delta = GameScreen2.readShort();
        Actor target = Actor.findActorById(id);
        if(target != null)
            target.addHealth(delta);
    }

    /**
     * Gives the actor a move target from four shorts and records it in lastActor. updateTracks
     * then pauses every track until that actor's targetPos becomes null.
     */
    private static void launchEvent71()
    {
        int p0 = GameScreen2.readShort();
        int p1 = GameScreen2.readShort();
        int p2 = GameScreen2.readShort();
        int p3 = GameScreen2.readShort();
        int p4 = GameScreen2.readShort();
        Actor target = Actor.findActorById(p0);
        if(target != null)
        {
            target.setMoveTarget(p1, p2, p3, p4);
            GameScreen2.lastActor = target;
        }
    }

    /**
     * Outside a timeline, starts a prompt from three keys and a duration, with -1, -1 and 0 for
     * the last three arguments. runEvent type 63 reads those three from the script instead.
     */
    private static void launchEvent72()
    {
        if(GameScreen2.inTimeline)
        {
            GameScreen2.skipData(8);
            return;
        }

        short key1 = GameScreen2.readShort();
        short key2 = GameScreen2.readShort();
        short key3 = GameScreen2.readShort();
        short duration = GameScreen2.readShort();
        GameScreen2.startPrompt(key1, key2, key3, duration, -1, -1, 0);
    }

    /**
     * Passes four shorts to selectOption. A true result ends runTrack at once.
     */
    private static boolean launchEvent73()
    {
        short p0 = GameScreen2.readShort();
        short p1 = GameScreen2.readShort();
        short p2 = GameScreen2.readShort();
        short p3 = GameScreen2.readShort();
        return GameScreen2.selectOption(p0, p1, p2, p3);
    }

    /**
     * Consumes one short, matching skipEvent's 2 bytes.
     */
    private static void launchEvent74()
    {
        short p0 = GameScreen2.readShort();
    }

    /**
     * Consumes four shorts and a boolean, matching skipEvent's 9 bytes.
     */
    private static void launchEvent75()
    {
        short p0 = GameScreen2.readShort();
        short p1 = GameScreen2.readShort();
        short p2 = GameScreen2.readShort();
        short p3 = GameScreen2.readShort();
        boolean flag = GameScreen2.readBoolean();
    }

    /**
     * Consumes two shorts, matching skipEvent's 4 bytes.
     */
    private static void launchEvent76()
    {
        short p0 = GameScreen2.readShort();
        short p1 = GameScreen2.readShort();
    }

    /**
     * Consumes one boolean, matching skipEvent's 1 byte.
     */
    private static void launchEvent78()
    {
        boolean flag = GameScreen2.readBoolean();
    }

    /**
     * Applies a flag short to the layer with this id, so the layer must be registered.
     */
    private static void launchEvent79()
    {
        short layerId = GameScreen2.readShort();
        short flag = GameScreen2.readShort();
        ControllerLayer layer = ControllerLayer.getLayer(layerId);
        layer.applyFlag(flag);
        (new StringBuffer()).append(flag == 8 ? "\ufffd\ufffd\u02be\ufffd\ufffd" : "\ufffd\ufffd\ufffd\ufffd").append("id:").append(layerId).append(" \ufffd\ufffd\ufffd\u0363\ufffd").append(layer.layerType);
    }

    /**
     * Records the layer id in lockedLayerId, then focuses that layer with -1. Event 81 focuses
     * without recording the id.
     */
    private static void launchEvent80()
    {
        short layerId = GameScreen2.readShort();
        ControllerLayer.lockedLayerId = layerId;
        ControllerLayer.focus(ControllerLayer.getLayer(layerId), -1);
    }

    private static void launchEvent81()
    {
        short layerId = GameScreen2.readShort();
        ControllerLayer.focus(ControllerLayer.getLayer(layerId), -1);
    }

    /**
     * The first short is dropped. The second is looked up with findScript, and runEvent ignores a
     * negative result.
     */
    private static void launchEvent82()
    {
        GameScreen2.readShort();
        short itemId = GameScreen2.readShort();
        runEvent(GameScreen2.findScript(itemId));
    }

    /**
     * Values above 100 are passed to goToState, and anything else, including negative bytes, goes
     * to exitStage. runEvent type 81 makes the same split.
     */
    private static void launchEvent83()
    {
        byte kind = GameScreen2.readByte();
        if(kind > 100)
            GameScreen2.goToState(kind);
        else
            GameScreen2.exitStage(kind);
    }

    /**
     * The message is cleared first. Then true sets inMenu and state 6, and false clears inMenu and
     * sets state 4.
     */
    private static void launchEvent84()
    {
        boolean enabled = GameScreen2.readBoolean();
        GameScreen2.clearMessage();
        if(enabled)
        {
            GameScreen2.inMenu = true;
            GameScreen2.changeState(6);
        } else
        {
            GameScreen2.inMenu = false;
            GameScreen2.changeState(4);
        }
    }

    /**
     * Returns to state 4 and re-applies the save snapshot, which restoreState does only when it
     * was taken on the current stage.
     */
    private static void launchEvent85()
    {
        GameScreen2.changeState(4);
        restoreState();
    }

    /**
     * Drops its short and takes a snapshot.
     */
    private static void launchEvent86()
    {
        GameScreen2.readShort();
        saveGame();
    }

    private static void launchEvent87()
    {
        int slot = GameScreen2.readByte();
        int flag = GameScreen2.readByte();
        GameScreen2.setSoundFlag(slot, flag);
    }

    /**
     * Counts the revival in statsArray[7] and revives the player, like runEvent type 82 mode 0 but
     * without setting RetryState.retrying.
     */
    private static void launchEvent88()
    {
        GameScreen2.statsArray[7]++;
        GameScreen2.player.revive();
    }

    /**
     * Runs the active chunk's timeline once per call. It does nothing while the level is inactive,
     * runs only the fade while one is active, and waits while the actor moved by event 71 still
     * has a move target. It then runs the chunk's tracks in order. When isStageReady reports the
     * chunk done, it reloads the chunk with loopMode set, or ends it otherwise.
     */
    static void updateTracks()
    {
        if(!GameScreen2.isLevelActive())
            return;
        if(GameScreen2.isFading())
        {
            GameScreen2.updateFade();
            return;
        }
        if(GameScreen2.lastActor != null)
        {
            if(GameScreen2.lastActor.targetPos != null)
                return;
            GameScreen2.lastActor = null;
        }
        int scene = GameScreen2.activeChunk;
        if(GameScreen2.chunkSizes.length > 0)
        {
            // The chunk's tracks are entries getChunkOffset(scene) up to that offset plus
            // chunkSizes[scene]; for example, offset 4 and size 3 cover entries 4, 5 and 6. A
            // track runs only when entryDone is true and it does not have flag 4 set without flag
            // 8. The first track whose runTrack returns true ends the loop, so later tracks wait
            // for the next call.
            int first = GameScreen2.getChunkOffset(scene);
            int end = GameScreen2.chunkSizes[scene] + first;
            // run enabled tracks until one of them interrupts the scene
            for(int t = first; t < end && (!GameScreen2.entryDone[t] || (GameScreen2.entryFlags[t] & 4) != 0 && (GameScreen2.entryFlags[t] & 8) == 0 || !runTrack(t, scene)); t++) { }
        }
        if(GameScreen2.isStageReady(GameScreen2.activeChunk))
        {
            // A looping chunk is reloaded with a repeat of 0 and the current immediate mode, and
            // is never ended.
            if(GameScreen2.loopMode)
            {
                GameScreen2.loadStage(GameScreen2.activeChunk, 0, GameScreen2.immediateMode, GameScreen2.loopMode);
                return;
            }
            GameScreen2.endStage(GameScreen2.activeChunk);
        }
    }

    public static void clearSaveBuffer()
    {
        saveBuffer = null;
    }

    /**
     * Returns -1 when there is no snapshot, the stage byte at offset 0 otherwise, and 0 if reading
     * it fails.
     */
    private static int getSavedStage()
    {
        if(saveBuffer == null)
            return -1;
        try
        {
            return GameCanvas.readUnsignedByteAt(saveBuffer, 0);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return 0;
        }
    }

    /**
     * Builds a new snapshot from scratch. Byte 0 is the stage number, bytes 1 and 2 hold the end
     * offset, and from byte 3 come the event data (or the short -1), 14 stat shorts, the player
     * id, and one record per actor in list 0. Each actor record holds the type byte, id, scaled x,
     * y and z, health, the status-flag int, the animation id or -1, and a count byte followed by
     * that many parameter ints. Casters (type 10) and units (type 12) append extra bytes that
     * restoreState reads in the same order.
     */
    public static void saveState(boolean force, int slot)
    {
        saveBuffer = null;
        byte[] eventData = GameScreen2.buildSaveData();
        // layout: stage index, end offset, event data, game vars, player id, then one record per actor
        GameScreen2.setDataBuffer(saveBuffer = new byte[3072], 0);
        GameScreen2.writeByte(GameScreen2.stageNumber);
        // Placeholder for the end offset; its real value is written at offset 1 after the loop.
        GameScreen2.writeShort(0);
        if(eventData == null)
            GameScreen2.writeShort(-1);
        else
            GameScreen2.writeBytes(eventData, 0, eventData.length);
        for(int i = 0; i < 14; i++)
            GameScreen2.writeShort(GameScreen2.statsArray[i]);

        if(GameScreen2.player != null)
            GameScreen2.writeShort(((Actor)GameScreen2.player).actorId);
        else
            GameScreen2.writeShort(-1);
        for(Actor actor = Actor.actorLists[0]; actor != null; actor = actor.next)
        {
            // Flag 512 is cleared on each actor as it is saved, and restoreState later unlinks
            // actors that still carry it.
            if(actor.hasFlag(512))
                actor.setFlag(512, false);
            int type = actor.type;
            int id = actor.actorId;
            GameScreen2.writeByte(type);
            GameScreen2.writeShort(id);
            GameScreen2.writeShort(actor.getScaledX());
            GameScreen2.writeShort(actor.getScaledY());
            GameScreen2.writeShort(actor.getScaledZ());
            GameScreen2.writeShort(actor.getHealth());
            GameScreen2.writeInt(actor.statusFlags);
            if(actor.anim != null)
                GameScreen2.writeShort(actor.anim.getAnimId());
            else
                GameScreen2.writeShort(-1);
            if(actor.params != null)
            {
                GameScreen2.writeByte(actor.params.length);
                GameScreen2.writeIntArray(actor.params, 0, actor.params.length);
            } else
            {
                GameScreen2.writeByte(0);
            }
            switch(actor.type)
            {
            default:
                break;

            case 10:
            {
                int[][] items = ((SpellCaster)actor).spells;
                // Only spell slots with a positive count are written, each as slot, count and
                // second value, and a -1 byte ends the list. For example, slots 0 (3, 1) and 4 (2,
                // 0) are written as 0 3 1 4 2 0 -1.
                for(int i = 0; i < items.length; i++)
                {
                    if(items[i] != null && items[i][0] > 0)
                    {
                        GameScreen2.writeByte(i);
                        GameScreen2.writeByte(items[i][0]);
                        GameScreen2.writeByte(items[i][1]);
                    }
                }
                GameScreen2.writeByte(-1);
                break;
            }

            case 12:
            {
                Unit unit = (Unit)actor;
                // Units write their facing as an int, then either 6 followed by the first value of
                // each of six actions (-1 for an empty one), or a single 0 when the unit has no
                // action queue.
                GameScreen2.writeInt(unit.facing);
                if(unit.actionQueue != null)
                {
                    GameScreen2.writeByte(6);
                    for(int i = 0; i < 6; i++)
                    {
                        if(unit.actionQueue[i] != null)
                            GameScreen2.writeByte(unit.actionQueue[i][0]);
                        else
                            GameScreen2.writeByte(-1);
                    }
                    break;
                }
                GameScreen2.writeByte(0);
                break;
            }
            }
        }
        // For example, if the records end at byte 500, bytes 1 and 2 get 500, and restoreState
        // reads actor records until its cursor reaches that offset.
        int endOffset = GameScreen2.getDataPosition();
        GameScreen2.restoreDataBuffer();
        GameScreen2.setDataBuffer(saveBuffer, 1);
        GameScreen2.writeShort(endOffset);
        GameScreen2.restoreDataBuffer();
    }

    public static void saveGame()
    {
        saveState(false, -1);
    }

    /**
     * Re-applies the snapshot only when it was taken on the current stage number. Stats come back
     * except index 7, which keeps its current value, is raised by one and is held at 32767, the
     * largest value a stat short can store. Actors are matched by id: found ones get their state
     * back, and for missing ones the record's bytes are only passed over. Actors still carrying
     * flag 512 are unlinked at the end.
     */
    private static void restoreState()
    {
        if(saveBuffer == null)
            return;
        short eventSize = 0;
        short endOffset = 0;
        try
        {
            byte savedStage = GameCanvas.readByteAt(saveBuffer, 0);
            if(GameScreen2.stageNumber != savedStage)
                return;
            endOffset = GameCanvas.readInt16(saveBuffer, 1);
            // A positive size at offset 3 means event data is present, and it is handed to
            // loadSaveData from that offset.
            if((eventSize = GameCanvas.readInt16(saveBuffer, 3)) > 0)
                GameScreen2.loadSaveData(saveBuffer, 3);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        // with no event data, saveState wrote the 2-byte -1 marker
        GameScreen2.setDataBuffer(saveBuffer, (eventSize < 0 ? 2 : eventSize) + 3);
        for(int i = 0; i < 14; i++)
        {
            // The saved index 7 is read and dropped, so the current count survives the restore.
            if(i == 7)
                GameScreen2.readShort();
            else
                GameScreen2.statsArray[i] = GameScreen2.readShort();
        }

        GameScreen2.statsArray[7]++;
        if(GameScreen2.statsArray[7] > 32767)
            GameScreen2.statsArray[7] = 32767;
        short playerId;
        // A positive saved player id that differs from the current player's id spawns that player
        // before the actors are restored.
        if((playerId = GameScreen2.readShort()) > 0 && playerId != ((Actor)GameScreen2.player).actorId)
            GameScreen2.spawnPlayer(playerId);
        while(GameScreen2.getDataPosition() < endOffset)
        {
            byte type = GameScreen2.readByte();
            short id = GameScreen2.readShort();
            short tileX = GameScreen2.readShort();
            short tileY = GameScreen2.readShort();
            short tileZ = GameScreen2.readShort();
            short health = GameScreen2.readShort();
            int stateFlags = GameScreen2.readInt();
            short anim = GameScreen2.readShort();
            byte paramCount;
            int[] params;
            // A count of 0 leaves params null, and the actor's params are replaced by that null
            // below.
            if((paramCount = GameScreen2.readByte()) > 0)
                GameScreen2.readIntArray(params = new int[paramCount], 0, paramCount);
            else
                params = null;
            Actor actor;
            if((actor = Actor.findActorById(id)) != null)
            {
                actor.setTilePos(tileX, tileY);
                actor.setTileZ(tileZ);
                actor.health = health;
                actor.statusFlags = stateFlags;
                // The saved animation is replayed only when the actor has an animation and the
                // saved id is not -1.
                if(actor.anim != null && anim >= 0)
                    actor.playAnim(anim, -1);
                actor.params = params;
                actor.resetState();
                switch(type)
                {
                case 10:
                {
                    ((SpellCaster)actor).clearSpells();
                    int[][] items = ((SpellCaster)actor).spells;
                    byte itemIndex;
                    // Reads slot, count and second value until the -1 terminator that saveState
                    // writes. clearSpells runs first, so slots absent from the snapshot end up
                    // cleared.
                    while((itemIndex = GameScreen2.readByte()) >= 0)
                    {
                        items[itemIndex] = new int[2];
                        items[itemIndex][0] = GameScreen2.readByte();
                        items[itemIndex][1] = GameScreen2.readByte();
                    }
                    ((SpellCaster)actor).resetActionQueue();
                    continue;
                }

                case 12:
                {
                    Unit unit = (Unit)actor;
                    unit.setDirection(GameScreen2.readInt());
                    // Up to six action bytes are read, but only the first three reach setUpgrades.
                    // A count of 0 sets all three to -1.
                    byte upgradeCount = GameScreen2.readByte();
                    int[] upgrades = new int[6];
                    if(upgradeCount > 0)
                    {
                        for(int i = 0; i < upgradeCount; i++)
                            upgrades[i] = GameScreen2.readByte();
                    } else
                    {
                        for(int i = 0; i < upgrades.length; i++)
                            upgrades[i] = -1;
                    }
                    unit.setUpgrades(upgrades[0], upgrades[1], upgrades[2]);
                    continue;
                }

                default:
                    continue;
                }
            }
            // an actor that is not here: pass over its trailing spell or upgrade bytes
            if(type == 10)
                while(GameScreen2.readByte() >= 0)
                    GameScreen2.skipData(2);
            else if(type == 12)
            {
                // Passes the 4-byte facing, then as many action bytes as the count byte says, 6 or
                // 0.
                GameScreen2.skipData(4);
                GameScreen2.skipData(GameScreen2.readByte());
            }
        }
        // drop actors that were not present in the saved state
        Actor actor = Actor.actorLists[0];
        while(actor != null)
        {
            Actor current = actor;
            actor = actor.next;
            if(current.hasFlag(512))
                current.unlink();
        }
        GameScreen2.restoreDataBuffer();
    }

    /**
     * Executes the stored script in scriptSlots[eventIndex]. Byte 0 is the event type, and its
     * fields are read from offset 3 on, as 16-bit values or single bytes. A negative index does
     * nothing, and any exception is printed rather than passed on. Type 66 calls runEvent again
     * for up to three scripts, each found by id.
     */
    public static void runEvent(int eventIndex)
    {
        if(eventIndex < 0)
            return;
        try
        {
            int eventType;
            switch(eventType = GameCanvas.readUnsignedByteAt(GameScreen2.scriptSlots[eventIndex], 0))
            {
            case 60:
            {
                // queueAction receives the shorts at offsets 3, 9, 7 and 5, in that order, so its
                // second and fourth arguments do not follow storage order.
                short p0 = GameCanvas.readInt16(GameScreen2.scriptSlots[eventIndex], 3);
                short p1 = GameCanvas.readInt16(GameScreen2.scriptSlots[eventIndex], 5);
                short p2 = GameCanvas.readInt16(GameScreen2.scriptSlots[eventIndex], 7);
                GameScreen2.queueAction(p0, GameCanvas.readInt16(GameScreen2.scriptSlots[eventIndex], 9), p2, p1);
                return;
            }

            case 61:
            {
                short stageId = GameCanvas.readInt16(GameScreen2.scriptSlots[eventIndex], 3);
                short duration = GameCanvas.readInt16(GameScreen2.scriptSlots[eventIndex], 5);
                // As in event 52, the stage id is mapped before its text is shown.
                GameScreen2.showStageText(GameScreen2.mapStageIndex(stageId), duration);
                return;
            }

            case 62:
                // The fields follow event 64's order: chunk id at 3, repeat at 5, and booleans at
                // 7 and 8. The chunk id is turned into an index with findChunkIndex.
                GameScreen2.loadStage(GameScreen2.findChunkIndex(GameCanvas.readInt16(GameScreen2.scriptSlots[eventIndex], 3)), GameCanvas.readInt16(GameScreen2.scriptSlots[eventIndex], 5), GameCanvas.readBooleanAt(GameScreen2.scriptSlots[eventIndex], 7), GameCanvas.readBooleanAt(GameScreen2.scriptSlots[eventIndex], 8));
                return;

            case 63:
                // Six shorts from offsets 3 to 13 go to startPrompt, with 0 as the last argument.
                GameScreen2.startPrompt(GameCanvas.readInt16(GameScreen2.scriptSlots[eventIndex], 3), GameCanvas.readInt16(GameScreen2.scriptSlots[eventIndex], 5), GameCanvas.readInt16(GameScreen2.scriptSlots[eventIndex], 7), GameCanvas.readInt16(GameScreen2.scriptSlots[eventIndex], 9), GameCanvas.readInt16(GameScreen2.scriptSlots[eventIndex], 11), GameCanvas.readInt16(GameScreen2.scriptSlots[eventIndex], 13), 0);
                return;

            // Types 64, 68 and 69 are accepted and do nothing.
            case 64:
            case 68:
            case 69:
                return;

            case 66:
            {
                // Runs the scripts with these three ids in order. An id that findScript does not
                // resolve to a non-negative index is ignored by the guard at the top.
                short first = GameCanvas.readInt16(GameScreen2.scriptSlots[eventIndex], 3);
                short second = GameCanvas.readInt16(GameScreen2.scriptSlots[eventIndex], 5);
                short third = GameCanvas.readInt16(GameScreen2.scriptSlots[eventIndex], 7);
                runEvent(GameScreen2.findScript(first));
                runEvent(GameScreen2.findScript(second));
                runEvent(GameScreen2.findScript(third));
                return;
            }

            case 67:
            {
                short actorId;
                Actor target;
                // Marks the actor with the stored id as dead; an id with no actor reaches the
                // final return.
                if((target = Actor.findActorById(actorId = GameCanvas.readInt16(GameScreen2.scriptSlots[eventIndex], 3))) != null)
                {
                    target.setDead();
                    return;
                }
                break;
            }

            case 70:
                // The byte at offset 3 is passed to showPauseChoice.
                GameScreen2.showPauseChoice(GameCanvas.readByteAt(GameScreen2.scriptSlots[eventIndex], 3));
                return;

            case 80:
            {
                // The message is cleared first. Then 1 sets inMenu and state 6; 0 clears inMenu
                // and resumeFlag and sets state 4; 2 sets inMenu and state 5. Other values change
                // no state.
                byte flag = GameCanvas.readByteAt(GameScreen2.scriptSlots[eventIndex], 3);
                GameScreen2.clearMessage();
                if(flag == 1)
                {
                    GameScreen2.inMenu = true;
                    GameScreen2.changeState(6);
                    return;
                }
                if(flag == 0)
                {
                    GameScreen2.inMenu = false;
                    GameScreen2.resumeFlag = false;
                    GameScreen2.changeState(4);
                    return;
                }
                if(flag == 2)
                {
                    GameScreen2.inMenu = true;
                    GameScreen2.changeState(5);
                    return;
                }
                break;
            }

            case 81:
            {
                byte kind;
                // Same split as event 83: values above 100 go to goToState, and everything else
                // goes to exitStage.
                if((kind = GameCanvas.readByteAt(GameScreen2.scriptSlots[eventIndex], 3)) > 100)
                {
                    GameScreen2.goToState(kind);
                    return;
                }
                GameScreen2.exitStage(kind);
                return;
            }

            case 82:
            {
                byte mode;
                // Mode 0 retries in place: it sets RetryState.retrying, counts the retry in
                // statsArray[7] and revives the player. Mode 1 starts a menu transition to the
                // stage stored in the snapshot, and does nothing when no snapshot exists.
                if((mode = GameCanvas.readByteAt(GameScreen2.scriptSlots[eventIndex], 3)) == 0)
                {
                    RetryState.retrying = true;
                    GameScreen2.statsArray[7]++;
                    GameScreen2.player.revive();
                    return;
                }
                if(mode == 1)
                {
                    int savedStage;
                    if((savedStage = getSavedStage()) < 0)
                    {
                        (new StringBuffer()).append("\ufffd\u6d75\ufffd\ufffd\ufffdstage\ufffd\ufffd\ufffd\u03f7\ufffd\ufffd\ufffd").append(savedStage);
                        return;
                    }
                    GameScreen2.startMenuTransition(savedStage, -1, true);
                    return;
                }
                break;
            }

            case 83:
                // Passes the bytes at offsets 3 and 4 to setSoundFlag, like event 87.
                GameScreen2.setSoundFlag(GameCanvas.readByteAt(GameScreen2.scriptSlots[eventIndex], 3), GameCanvas.readByteAt(GameScreen2.scriptSlots[eventIndex], 4));
                return;

            case 112:
                // Three shorts from offsets 3, 5 and 7 go to ControllerLayer.applyState in storage
                // order.
                ControllerLayer.applyState(GameCanvas.readInt16(GameScreen2.scriptSlots[eventIndex], 3), GameCanvas.readInt16(GameScreen2.scriptSlots[eventIndex], 5), GameCanvas.readInt16(GameScreen2.scriptSlots[eventIndex], 7));
                return;

            default:
                (new StringBuffer()).append("Wrong event type to exec: ").append(eventType);
                break;
            }
            return;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

}
