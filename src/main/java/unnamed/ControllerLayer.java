/*
 * Drives menu and screen layers. Each ControllerLayer is an actor whose layerType makes it a
 * selectable menu item, a screen that ends on a timer or a key, or a clipped text box that
 * scrolls, types out or fades. Layers are grouped into up to 40 slots: initSlots allocates the
 * tables, registerLayer fills them as layers load, applyState shows or hides a whole slot and sets
 * focus, and releaseSlots empties them. All layers share one static focus, activeController, which
 * handleKeys reads to move focus along the neighbour ids in params[2] to params[5] or to fire the
 * cinematic or script id in params[6]. update advances text effects, draw renders them, and isBusy
 * reports when the screen is not waiting on ordinary menu input.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ControllerLayer extends Actor
{
    public static boolean confirmEnabled    = true;
    /**
     * Actor id of the type 5 layer that opened each slot, indexed by slot number; 0 marks an
     * unused slot.
     */
    private static int[] slotLayerIds;
    /**
     * Slot that registerLayer is filling or that applyState last selected; -1 until a type 5 layer
     * is registered.
     */
    private static int currentSlot           = -1;
    /**
     * Ordered layer ids from setup(int[]); where an id sits in this list decides in isSelectable
     * whether progress has unlocked it.
     */
    private static int[] layerOrder;
    public static int    layerCount;
    /**
     * Child layer ids per slot, 40 by 40, always read up to the first entry that is not positive.
     */
    private static int[][] slotChildren;
    /**
     * Next free index in the current slot's child row; reset to 0 whenever a slot opens.
     */
    private static int   childIndex;
    static int   mainMenuCinematicId;
    static int debriefCinematicId;
    static int pauseEventId;
    static int gameOverEventId;
    static int exitCode;
    static int finalStage;
    static boolean continueAvailable;

    int          layerType;
    /**
     * Actor ids of the last type 2 and type 4 child that refreshFocus found in the current slot; 0
     * when there is none.
     */
    private static int         keyLayerId;
    private static int         relatedLayerId;
    /**
     * Drawing origin of a type 11 box's text; moves on each update while the box scrolls.
     */
    int          offsetX;
    int          offsetY;
    /**
     * In mode 6 the count of revealed characters; in mode 7 the fade value that rises to 255 and
     * falls back below 0.
     */
    private int          visibleChars;
    /**
     * Line layout from wrapText; element 0 holds the line count, and applyFlag keeps the first
     * lines*2+1 entries.
     */
    private short[]      glyphWidths;
    private String       text;
    private static ControllerLayer activeController;

    /**
     * Id of a layer that isNotLocked reports as locked until at least one level is cleared.
     */
    static int   lockedLayerId;
    /**
     * Set by draw while a type 11 box is still scrolling or typing; isBusy returns it first.
     */
    private static boolean     drawingBusy;
    /**
     * Layer whose params[1] was 61 at registration; held until fixCinematicLinks rewrites the
     * links that point at it.
     */
    private static ControllerLayer cinematicOwner        = null;

    /**
     * Always builds a new layer, fills it from actorId and params through the inherited setup,
     * then links it into the actor list at slot.
     */
    public static Actor createOrRecycle(int actorId, int slot, int[] params)
    {
        ControllerLayer ctrl = new ControllerLayer();
        ctrl.setup(actorId, params);
        Actor.insertIntoList(ctrl, slot);
        return ctrl;
    }

    public final void update()
    {
        // A second call returns at once while updated stays set, so text effects advance at most
        // once per pass; dead layers and hidden ones (flag 8 clear) also skip.
        if (this.updated)
        {
            return;
        }
        else
        {
            this.updated = true;
            if (this.isDead())
            {
                return;
            }
            else if (!this.hasFlag(8))
            {
                return;
            }
            else
            {
                this.advanceAnimation();
                // Only type 11 text boxes have per-frame work here; params[4] picks the effect and
                // params[5] its speed.
                switch (this.layerType)
                {
                case 11:
                    ControllerLayer layer = this;
                    int textId = this.params[0];
                    int nWidth = layer.params[1];
                    int nHeight = layer.params[2];
                    int nSpeed = layer.params[5];
                    int nDirection = layer.params[4];
                    if (layer.text == null)
                    {
                        new StringBuffer().append("controller layerid:").append(((Actor)layer).actorId).append(" can't get text from textid:").append(textId);
                    }

                    Sprite font = GameScreen2.sprites[6];
                    String layerText = layer.text;
                    font.setText(layerText, null);
                    // The value left in Sprite.frameTime after setText is used as the width of the
                    // whole text.
                    int textWidth = Sprite.frameTime;

                    if (nDirection == 1)
                    {
                        // scroll horizontally, wrapping back to the right edge
                        if (textWidth + layer.offsetX < layer.screenX)
                        {
                            // For example, with screenX 10, nWidth 100 and text 50 wide, once
                            // offsetX drops below -40 it restarts at 110.
                            layer.offsetX = layer.screenX + nWidth;
                        }

                        // The step runs after the wrap test, so the restarted text moves left by
                        // nSpeed in the same update.
                        layer.offsetX -= nSpeed;
                    }
                    else if (nDirection == 0)
                    {
                        // scroll vertically, wrapping back to the bottom edge
                        if (layer.measureText() + layer.offsetY < layer.screenY)
                        {
                            // Vertical scrolling tests the height of the wrapped block, not the
                            // width, against the box top.
                            layer.offsetY = layer.screenY + nHeight;
                        }

                        layer.offsetY -= nSpeed;
                    }
                    else if (nDirection == 6)
                    {
                        // typewriter effect: reveal characters over time
                        layer.visibleChars = GameScreen2.totalTime / nSpeed / 100;
                        // With totalTime 1500 and nSpeed 5 this gives 1500 / 5 / 100 = 3
                        // characters; the clamps keep the count between 1 and the text length so
                        // the substring in draw stays in range.
                        if (layer.visibleChars > layer.text.length())
                        {
                            layer.visibleChars = layer.text.length();
                        }

                        if (layer.visibleChars <= 0)
                        {
                            layer.visibleChars = 1;
                        }
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Height of the wrapped text block: lines times the font spacing, plus padding between the
     * lines, so 3 lines with spacing 10 and padding 2 give 30 + 4 = 34. It reads glyphWidths, so
     * the box must have been shown through applyFlag(8) first.
     */
    private int measureText()
    {
        return this.glyphWidths[0] * GameScreen2.sprites[6].getSpacing() + (this.glyphWidths[0] - 1) * GameScreen2.sprites[6].getPadding();
    }

    /**
     * Reads the last pressed key once and routes it: keys 18, 5 and 11 first try the slot's type 2
     * layer, key 19 tries the type 4 layer, and otherwise the focused layer's type decides. Types
     * 3 and 11 also run their timers here whether or not a key was pressed, so the method must be
     * called every frame.
     */
    public static void handleKeys()
    {
        int keyCode;
        if ((keyCode = GameCanvas.getLastPressedKey()) > 0)
        {
            new StringBuffer().append("*************keyCode:").append(keyCode).append(" lkid:").append(keyLayerId).append(" rid:").append(relatedLayerId);
        }

        boolean isAction = false;
        if (keyCode == 18 || keyCode == 5 || keyCode == 11)
        {
            // With a type 2 layer present, these keys count as confirm even while confirmEnabled
            // is false; if that layer's params[6] is positive, its cinematic wins and the focused
            // layer sees nothing.
            if (keyLayerId > 0)
            {
                isAction = true;
                ControllerLayer keyLayer = getLayer(keyLayerId);
                int param = keyLayer.params[6];
                if (param > 0)
                {
                    startCinematic(keyLayer, 6);
                    return;
                }
            }
        }
        else if (keyCode == 19 && relatedLayerId > 0)
        {
            // Key 19 runs the type 4 layer's script only when its params[6] is positive; otherwise
            // it falls through to the focused layer.
            ControllerLayer relatedLayer;
            int id = (relatedLayer = getLayer(relatedLayerId)).params[6];
            if (id > 0)
            {
                StageLoader.runEvent(GameScreen2.findScript(id));
                return;
            }
        }

        // Without focus, or with a hidden focused layer, no type-specific handling runs.
        if (activeController == null)
        {
            return;
        }
        else if (!activeController.hasFlag(8))
        {
            return;
        }
        else
        {
            // Keys map to param indices the same way in each branch: 8 or 1 to index 2, 14 or 2 to
            // index 3, 10 or 3 to index 4, 12 or 4 to index 5, and confirm (11 or 5, or the type 2
            // action) to index 6.
            switch (activeController.layerType)
            {
            // Plain menu items: direction keys move focus to the neighbour id, and confirm plays a
            // cinematic for type 0 but runs a script for types 6, 7 and 9.
            case 0:
            case 6:
            case 7:
            case 9:
                if (keyCode == 8 || keyCode == 1)
                {
                    moveFocus(2);
                    return;
                }

                if (keyCode != 14 && keyCode != 2)
                {
                    if (keyCode == 10 || keyCode == 3)
                    {
                        moveFocus(4);
                        return;
                    }

                    if (keyCode == 12 || keyCode == 4)
                    {
                        moveFocus(5);
                        return;
                    }

                    if (confirmEnabled && (keyCode == 11 || keyCode == 5) || isAction)
                    {
                        if (activeController.layerType == 0)
                        {
                            startCinematic(activeController, 6);
                        }
                        else
                        {
                            runLinkedScript(6);
                        }

                        return;
                    }
                    break;
                }

                moveFocus(3);
                return;
            // Type 1 turns every key, direction keys included, into the cinematic named by the
            // matching param.
            case 1:
                if (keyCode == 8 || keyCode == 1)
                {
                    startCinematic(activeController, 2);
                    return;
                }

                if (keyCode != 14 && keyCode != 2)
                {
                    if (keyCode == 10 || keyCode == 3)
                    {
                        startCinematic(activeController, 4);
                        return;
                    }

                    if (keyCode == 12 || keyCode == 4)
                    {
                        startCinematic(activeController, 5);
                        return;
                    }

                    if (confirmEnabled && (keyCode == 11 || keyCode == 5) || isAction)
                    {
                        startCinematic(activeController, 6);
                        return;
                    }
                    break;
                }

                startCinematic(activeController, 3);
                return;
            case 2:
            case 4:
            case 5:
            default:
                break;
            // Type 3 waits for its animation to end and for totalTime to pass params[7], then
            // hides itself and plays params[6]; applyState resets totalTime to 0 when a slot is
            // shown, so the wait counts from then.
            case 3:
                if (activeController.anim == null || activeController.anim.isFinished())
                {
                    int fi = GameScreen2.totalTime;
                    if (fi > activeController.params[7])
                    {
                        activeController.applyFlag(64);
                        startCinematic(activeController, 6);
                        return;
                    }
                }
                break;
            // Type 8 accepts key 11 always, and key 5 only when the low byte of gameVariant is 21
            // or 22, and clears the key state before starting its cinematic.
            case 8:
                if (keyCode == 11 || (GameScreen2.gameVariant & 255) == 21 && keyCode == 5 || (GameScreen2.gameVariant & 255) == 22 && keyCode == 5)
                {
                    GameCanvas.clearKeyState();
                    startCinematic(activeController, 6);
                    return;
                }
                break;
            // Type 10 maps keys like type 1, but every param names a script to run instead of a
            // cinematic.
            case 10:
                if (keyCode == 8 || keyCode == 1)
                {
                    runLinkedScript(2);
                    return;
                }

                if (keyCode != 14 && keyCode != 2)
                {
                    if (keyCode == 10 || keyCode == 3)
                    {
                        runLinkedScript(4);
                        return;
                    }

                    if (keyCode == 12 || keyCode == 4)
                    {
                        runLinkedScript(5);
                        return;
                    }

                    if (confirmEnabled && (keyCode == 11 || keyCode == 5) || isAction)
                    {
                        runLinkedScript(6);
                        return;
                    }
                    break;
                }

                runLinkedScript(3);
                return;
            // Type 11 ends by itself: a scrolling box hides and fires params[6] once its text has
            // passed the box's left edge (mode 1) or top edge (mode 0).
            case 11:
                int nDirection = activeController.params[4];
                int fi = Sprite.frameTime;
                if (nDirection == 1)
                {
                    if (fi + activeController.offsetX < activeController.screenX)
                    {
                        activeController.applyFlag(64);
                        startCinematic(activeController, 6);
                        return;
                    }
                }
                else if (nDirection == 0)
                {
                    if (activeController.measureText() + activeController.offsetY < activeController.screenY)
                    {
                        activeController.applyFlag(64);
                        startCinematic(activeController, 6);
                        return;
                    }
                }
                else if (nDirection == 7)
                {
                    // fade value bounces at 255 and ends the layer once it drops below 0
                    int chars = activeController.visibleChars += activeController.params[5];
                    // With a step of 20, 250 becomes 270, is held at 255 and the step turns to
                    // -20; later 15 becomes -5 and params[6] fires. The negated step is written
                    // back into params[5], and this mode does not hide the layer.
                    if (chars > 255)
                    {
                        activeController.visibleChars = 255;
                        activeController.params[5] = -activeController.params[5];
                        return;
                    }

                    if (chars < 0)
                    {
                        startCinematic(activeController, 6);
                    }
                }
            }
        }
    }

    /**
     * True while something other than ordinary menu focus holds the screen: a text effect still
     * drawing, a choice or message, no focus at all, or a focused layer of type 3, type 8, or type
     * 11 in mode 0, 1 or 7. Only a focused menu layer of another type or mode returns false.
     */
    public static boolean isBusy()
    {
        if (drawingBusy)
        {
            return true;
        }
        else if (GameScreen2.isChoiceActive())
        {
            return true;
        }
        else if (GameScreen2.hasMessage())
        {
            return true;
        }
        else if (activeController == null)
        {
            return true;
        }
        else
        {
            int mode;
            if (activeController.layerType == 11)
            {
                if ((mode = activeController.params[4]) == 1 || mode == 0 || mode == 7)
                {
                    return true;
                }
            }
            else
            {
                if (activeController.layerType == 8)
                {
                    return true;
                }

                if (activeController.layerType == 3)
                {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Runs the script whose id sits in params[index] of the focused layer; ids of 0 or less do
     * nothing.
     */
    private static void runLinkedScript(int index)
    {
        int nextId = activeController.params[index];
        if (nextId > 0)
        {
            int cinematicId = GameScreen2.findScript(nextId);
            StageLoader.runEvent(cinematicId);
            GameScreen2.redrawNeeded = true;
        }
    }

    /**
     * Plays the cinematic named by ctrl.params[paramIndex] by turning the id into a chunk index
     * and asking GameScreen2 to enter that stage; a non-positive id returns with nothing changed.
     */
    private static void startCinematic(ControllerLayer ctrl, int paramIndex)
    {
        if (ctrl.params[paramIndex] <= 0)
        {
            new StringBuffer().append("would playing cinematic id is <=0,is from actor:").append(((Actor)activeController).actorId);
            return;
        }
        else
        {
            int cinematicId = GameScreen2.findChunkIndex(ctrl.params[paramIndex]);
            if (cinematicId < 0)
            {
                new StringBuffer().append("no find layer id:").append(ctrl.params[paramIndex]).append(" in m_cinematicIdList");
            }

            GameScreen2.tryEnterStage(cinematicId);
            GameScreen2.redrawNeeded = true;
        }
    }

    /**
     * Scans the current slot's children up to the first 0 and records the last type 2 and type 4
     * layers for handleKeys; currentSlot must already be 0 or more.
     */
    private static void refreshFocus()
    {
        keyLayerId = 0;
        relatedLayerId = 0;

        for (int i = 0; i < slotChildren[currentSlot].length && slotChildren[currentSlot][i] > 0; ++i)
        {
            ControllerLayer ctrl;
            if ((ctrl = getLayer(slotChildren[currentSlot][i])) != null)
            {
                if (ctrl.layerType == 2)
                {
                    keyLayerId = ((Actor)ctrl).actorId;
                }
                else if (ctrl.layerType == 4)
                {
                    relatedLayerId = ((Actor)ctrl).actorId;
                }
            }
        }
    }

    /**
     * Focus moves only if the layer named by params[index] exists and isSelectable allows it;
     * index is passed on so that focus can step past a locked target in the same direction.
     */
    private static void moveFocus(int index)
    {
        if (activeController.params[index] <= 0)
        {
            new StringBuffer().append("next actor id is <= 0,is from actor:").append(((Actor)activeController).actorId);
        }
        else
        {
            int nextId = activeController.params[index];
            ControllerLayer ctrl;
            if ((ctrl = getLayer(nextId)) != null && isSelectable(((Actor)ctrl).actorId))
            {
                focus(ctrl, index);
                GameScreen2.redrawNeeded = true;
            }
        }
    }

    /**
     * Hidden or dead layers draw nothing, and while a choice is open, type 2 and type 4 layers are
     * left out as well.
     */
    public final void draw()
    {
        if (this.isDead())
        {
            return;
        }
        else if (!this.hasFlag(8))
        {
            return;
        }
        else if (GameScreen2.isChoiceActive() && (this.layerType == 4 || this.layerType == 2))
        {
            return;
        }
        else
        {
            // Each drawn layer that progress has not yet unlocked asks for the tutorial hint,
            // unless a message is already up.
            if (!isSelectable(super.actorId) && !GameScreen2.hasMessage())
            {
                GameScreen2.showTutorialHint();
            }

            this.computeWorldScreenPos();
            if (this.anim != null)
            {
                this.anim.sprite.setPalette(this.actionParam);
                this.anim.setPosition(this.screenX, this.screenY);
                this.anim.draw();
            }

            Graphics gfx = GameCanvas.screenGraphics;
            ControllerLayer layer = this;

            // Type 3 screens show only their animation.
            if (this.layerType == 3)
            {
                return;
            }

            if (layer.layerType == 11)
            {
                int textId = layer.params[0];
                int nWidth = layer.params[1];
                int nHeight = layer.params[2];
                int scrollMode = layer.params[4];
                // drawingBusy is cleared here and set again only by modes still in motion, so
                // isBusy reflects the last text box drawn.
                drawingBusy = false;
                // Text is clipped to the nWidth by nHeight box at the layer's screen position; the
                // clip goes back to the full screen afterwards.
                gfx.setClip(layer.screenX, layer.screenY, nWidth, nHeight);
                if (layer.text == null)
                {
                    new StringBuffer().append("controller layerid:").append(((Actor)layer).actorId).append(" can't get text from textid:").append(textId);
                }

                GameScreen2.sprites[6].setPalette(7);
                // The arguments 6, 17, 20 and 3 equal Graphics LEFT|VCENTER, HCENTER|TOP, LEFT|TOP
                // and HCENTER|VCENTER, matching how each mode shifts x or y by half the box size.
                if (scrollMode == 1)
                {
                    drawingBusy = true;
                    GameScreen2.sprites[6].drawText(gfx, layer.text, layer.offsetX, nHeight >> 1, 6, true);
                }
                else if (scrollMode == 0)
                {
                    drawingBusy = true;
                    GameScreen2.sprites[6].drawTextWithWidths(gfx, layer.text, layer.glyphWidths, layer.offsetX + (nWidth >> 1), layer.offsetY, 0, -1, 17, -1);
                }
                else if (scrollMode == 2)
                {
                    GameScreen2.sprites[6].drawTextWithWidths(gfx, layer.text, layer.glyphWidths, layer.offsetX, layer.offsetY, 0, -1, 20, -1);
                }
                else if (scrollMode == 3)
                {
                    GameScreen2.sprites[6].drawTextWithWidths(gfx, layer.text, layer.glyphWidths, layer.offsetX, layer.offsetY + (nHeight >> 1), 0, -1, 6, -1);
                }
                else if (scrollMode == 4)
                {
                    GameScreen2.sprites[6].drawTextWithWidths(gfx, layer.text, layer.glyphWidths, layer.offsetX + (nWidth >> 1), layer.offsetY, 0, -1, 17, -1);
                }
                else if (scrollMode == 5)
                {
                    GameScreen2.sprites[6].drawTextWithWidths(gfx, layer.text, layer.glyphWidths, layer.offsetX + (nWidth >> 1), layer.offsetY + (nHeight >> 1), 0, -1, 3, -1);
                }
                else if (scrollMode == 6)
                {
                    // The box stays busy until every character is shown; the revealed prefix is
                    // rewrapped each frame, and its layout replaces glyphWidths.
                    drawingBusy = layer.visibleChars < layer.text.length();
                    String shownText = layer.text.substring(0, layer.visibleChars);
                    layer.glyphWidths = GameScreen2.sprites[6].wrapText(shownText, nWidth);
                    GameScreen2.sprites[6].drawTextWithWidths(gfx, shownText, layer.glyphWidths, layer.offsetX + (nWidth >> 1), layer.offsetY + (nHeight >> 1), 0, -1, 3, -1);
                }
                else if (scrollMode == 7)
                {
                    GameScreen2.sprites[6].setPalette(7);
                    GameScreen2.sprites[6].drawTextWithWidths(gfx, layer.text, layer.glyphWidths, layer.offsetX + (nWidth >> 1), layer.offsetY + (nHeight >> 1), 0, -1, 3, -1);
                }
                else
                {
                    GameScreen2.sprites[6].drawTextWithWidths(gfx, layer.text, layer.glyphWidths, layer.offsetX, layer.offsetY, 0, -1, 20, -1);
                }

                gfx.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
            else
            {
                int textId;
                // Other types draw a label from params[1], centred on the layer; a negative id
                // draws no label.
                if ((textId = layer.params[1]) >= 0)
                {
                    String label;
                    if ((label = GameCanvas.getString(textId)) == null)
                    {
                        new StringBuffer().append("controller layerid:").append(((Actor)layer).actorId).append(" can't get text from textid:").append(textId);
                    }

                    // Type 6 adds string 20 after a colon; type 7 adds string 19 or 20, depending
                    // on soundEnabled.
                    if (layer.layerType == 6)
                    {
                        label = (new StringBuffer()).append(label).append(":").append(GameCanvas.getString(20)).toString();
                    }
                    else if (layer.layerType == 7)
                    {
                        int suffixId = GameScreen2.soundEnabled ? 19 : 20;
                        label = (new StringBuffer()).append(label).append(":").append(GameCanvas.getString(suffixId)).toString();
                    }

                    // Palettes stack up: 6 for the focused layer, otherwise 7, then 5 for layers
                    // not yet selectable or still locked, then 1 for types 2 and 4; the last call
                    // wins.
                    boolean isActive = layer == activeController;
                    if (isActive)
                    {
                        GameScreen2.sprites[6].setPalette(6);
                    }
                    else
                    {
                        GameScreen2.sprites[6].setPalette(7);
                    }

                    if (!isSelectable(((Actor)layer).actorId) || !isNotLocked(((Actor)layer).actorId))
                    {
                        GameScreen2.sprites[6].setPalette(5);
                    }

                    if (layer.layerType == 2 || layer.layerType == 4)
                    {
                        GameScreen2.sprites[6].setPalette(1);
                    }

                    GameScreen2.sprites[6].drawText(gfx, label, layer.screenX, layer.screenY, 3, true);
                }
            }
        }
    }

    /**
     * Clears hidden flag 64 and sets visible flag 8.
     */
    public final void show()
    {
        setFlag(64,false);
        setFlag(8,true);
    }

    /**
     * Flag 64 hides the layer, flag 8 shows it, and any other flag is simply set; type 11 boxes
     * then rebuild or drop their text.
     */
    public final void applyFlag(int flag)
    {
        if (flag == 64)
        {
            Actor self = this;
            this.setFlag(64, true);
            self.setFlag(8, false);
        }
        else if (flag == 8)
        {
            this.show();
        }
        else
        {
            this.setFlag(flag,true);
        }

        ControllerLayer layer = this;
        switch (this.layerType)
        {
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 13:
        default:
            break;
        case 11:
            if (flag == 8)
            {
                ControllerLayer target = layer;
                int textId = this.params[0];
                int width = target.params[1];
                int height = target.params[2];
                target.computeWorldScreenPos();
                // A shown box restarts with its text at the box origin and one character revealed;
                // mode 0 starts just below the box and mode 1 just right of it, so scrolling
                // enters from that edge.
                target.offsetX = target.screenX;
                target.offsetY = target.screenY;
                target.visibleChars = 1;
                if (target.params[4] == 0)
                {
                    target.offsetY = target.screenY + height;
                }
                else if (target.params[4] == 1)
                {
                    target.offsetX = target.screenX + width;
                }

                // Text ids 132, 133, 135 and 138 get statsArray entries 1, 3, 7 and 0 appended;
                // other ids use the string alone.
                if (textId >= 0)
                {
                    int textKey;
                    String fullText = (new StringBuffer()).append(GameCanvas.getString(textKey = textId)).append(textKey == 132 ? (new StringBuffer()).append("").append(GameScreen2.statsArray[1]).toString() : (textKey == 133 ? (new StringBuffer()).append("").append(GameScreen2.statsArray[3]).toString() : (textKey == 135 ? (new StringBuffer()).append("").append(GameScreen2.statsArray[7]).toString() : (textKey == 138 ? (new StringBuffer()).append("").append(GameScreen2.statsArray[0]).toString() : "")))).toString();
                    target.text = fullText;
                    short[] layout = GameScreen2.sprites[6].wrapText(fullText, width);
                    // Only the first lines*2+1 layout entries are kept; with layout[0] = 3 the
                    // copy holds 7 shorts.
                    target.glyphWidths = new short[(layout[0] << 1) + 1];
                    System.arraycopy(layout, 0, target.glyphWidths, 0, target.glyphWidths.length);
                }
            }
            else if (flag == 64)
            {
                // Hiding drops the text and layout and zeroes the offsets; the next show rebuilds
                // them.
                ControllerLayer cleared = layer;
                layer.text = null;
                cleared.glyphWidths = null;
                cleared.offsetX = 0;
                cleared.offsetY = 0;
            }
        }
    }

    /**
     * Stores the ordered id list and counts the entries before the first non-positive one; for
     * {12, 15, 19, 0}, layerCount is 3 and finalStage is 19.
     */
    static void setup(int[] ids)
    {
        layerOrder = ids;
        int i = 0;

        // count stays 0 unless a non-positive terminator is found
        for (int j = 0; j < layerOrder.length; ++j)
        {
            if (layerOrder[j] <= 0)
            {
                i = j;
                break;
            }
        }

        layerCount = i;
        finalStage = layerCount > 0 ? layerOrder[layerCount - 1] : 0;
    }

    /**
     * Moves focus to ctrl after clearFocus restores the old layer's animation. If ctrl is locked,
     * focus goes instead to the layer named by ctrl.params[who], with who = -1 meaning index 3.
     * The new focus gets animation params[7], except types 3, 11 and 8; for type 3, params[7] is
     * the time limit read in handleKeys.
     */
    public static void focus(ControllerLayer ctrl, int who)
    {
        if (ctrl == null)
        {
            return;
        }
        else
        {
            clearFocus();
            ControllerLayer target = ctrl;
            if (!isNotLocked(((Actor)ctrl).actorId))
            {
                if (who == -1)
                {
                    who = 3;
                }

                int nextId = ctrl.params[who];
                target = getLayer(nextId);
            }

            ControllerLayer focused;
            activeController = focused = target;
            if (focused.layerType != 3 && focused.layerType != 11 && focused.layerType != 8)
            {
                if (focused.params[7] >= 0)
                {
                    focused.anim.setAnimation(focused.params[7], -1);
                }

            }
        }
    }

    /**
     * Puts the focused layer back on its animation from params[0], when it has one, and drops
     * focus.
     */
    public static void clearFocus()
    {
        if (activeController == null)
        {
            return;
        }
        else
        {
            if (activeController.anim != null)
            {
                if (activeController.params[0] >= 0)
                {
                    activeController.anim.setAnimation(activeController.params[0], -1);
                }
            }

            activeController = null;
        }
    }

    /**
     * Must follow initSlots, and a type 5 layer must come before any child so that currentSlot is
     * 0 or more; each slot holds at most 40 children.
     */
    public static void registerLayer(ControllerLayer ctrl)
    {
        // type 5 opens a new slot; other layers become children of the current slot
        if (ctrl.layerType == 5)
        {
            ++currentSlot;
            slotLayerIds[currentSlot] = ((Actor)ctrl).actorId;
            childIndex = 0;
        }
        else if (ctrl.params[1] == 61)
        {
            // A layer with params[1] equal to 61 joins no slot; its position goes to StageLoader
            // as pending, and the layer is kept for fixCinematicLinks.
            StageLoader.hasPending = true;
            StageLoader.pendingActor = ctrl;
            cinematicOwner = ctrl;
            StageLoader.pendingX = ctrl.x;
            StageLoader.pendingY = ((Actor)ctrl).y;
            StageLoader.pendingZ = ctrl.z;
        }
        else
        {
            slotChildren[currentSlot][childIndex++] = ((Actor)ctrl).actorId;
        }
    }

    /**
     * Zeroes every used slot and its child row and resets the cursors, so the next registerLayer
     * starts again at slot 0.
     */
    public static void releaseSlots()
    {
        for (int i = 0; i < 40; ++i)
        {
            if (slotLayerIds[i] != 0)
            {
                int len = slotChildren[i].length;

                for (int j = 0; j < len; ++j)
                {
                    slotChildren[i][j] = 0;
                }

                slotLayerIds[i] = 0;
            }
        }

        currentSlot = -1;
        childIndex = 0;
    }

    /**
     * Allocates 40 slots of 40 zeroed child ids; must run before registerLayer or applyState.
     */
    public static void initSlots()
    {
        slotLayerIds = new int[40];
        slotChildren = new int[40][];

        for (int i = 0; i < 40; ++i)
        {
            slotChildren[i] = new int[40];
        }

        currentSlot = -1;
        childIndex = 0;
    }

    /**
     * Finds the slot opened by layerId, makes it current, and passes flags to that layer and to
     * its children up to the first 0 id. A positive focusId is focused next, redirected through
     * params[3] if locked. An unknown layerId returns with nothing changed.
     */
    public static void applyState(int layerId, int flags, int focusId)
    {
        int foundSlot = -1;

        int i;
        for (i = 0; i < 40; ++i)
        {
            if (slotLayerIds[i] == layerId)
            {
                foundSlot = i;
                break;
            }
        }

        i = foundSlot;
        if (foundSlot < 0)
        {
            return;
        }
        else
        {
            currentSlot = i;
            ControllerLayer ctrl;
            if ((ctrl = getLayer(layerId)) == null)
            {
                new StringBuffer().append("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u04bb\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u06b5\ufffdscreenLayer\ufffd\ufffd").append(layerId);
            }
            else
            {
                ctrl.applyFlag(flags);
                if (slotChildren[i] != null)
                {
                    int j;
                    for (j = 0; j < slotChildren[i].length && slotChildren[i][j] > 0; ++j)
                    {
                        ControllerLayer child;
                        (child = getLayer(slotChildren[i][j])).applyFlag(flags);
                        new StringBuffer().append(flags == 8 ? "\ufffd\ufffd\u02be\ufffd\ufffd" : "\ufffd\ufffd\ufffd\ufffd").append("id:").append(((Actor)child).actorId).append(" \ufffd\ufffd\ufffd\u0363\ufffd").append(child.layerType);
                    }

                    if (focusId > 0)
                    {
                        ControllerLayer focusLayer;
                        if ((focusLayer = getLayer(focusId)) != null)
                        {
                            focus(focusLayer, -1);
                        }
                    }
                }

                // Showing a slot restarts totalTime, which the type 3 timer and the mode 6
                // typewriter count from, and rescans the slot for its type 2 and type 4 layers.
                if (flags == 8)
                {
                    GameScreen2.totalTime = 0;
                    refreshFocus();
                    GameScreen2.redrawNeeded = true;
                }

                // The busy flag stays clear until the next type 11 draw sets it.
                drawingBusy = false;
            }
        }
    }

    /**
     * Looks the id up in actor list 1, where these layers are searched, and casts the result.
     */
    public static ControllerLayer getLayer(int screenLayerId)
    {
        return (ControllerLayer)Actor.findActorByIdInLayer1(screenLayerId);
    }

    /**
     * A layer at position i in layerOrder is selectable after the tutorial only when i is at most
     * levelsCleared, and before it only at position 0; ids not in the list, or any id when there
     * is no list, pass. With levelsCleared 2, positions 0 to 2 pass and 3 fails.
     */
    private static boolean isSelectable(int actorId)
    {
        if (layerOrder == null)
        {
            return true;
        }
        else
        {
            for (int i = 0; i < layerOrder.length; ++i)
            {
                if (actorId == layerOrder[i])
                {
                    if (GameScreen2.tutorialShown)
                    {
                        if (i > GameScreen2.levelsCleared)
                        {
                            return false;
                        }
                    }
                    else if (i > 0)
                    {
                        return false;
                    }
                }
            }

            return true;
        }
    }

    /**
     * lockedLayerId counts as locked until levelsCleared is above 0.
     */
    private static boolean isNotLocked(int actorId)
    {
        return actorId != lockedLayerId || GameScreen2.levelsCleared > 0;
    }

    /**
     * Replaces any params[3] or params[2] link that points at the remembered params[1] = 61 layer
     * with that layer's own link, so navigation steps over it, then forgets the layer. Every actor
     * in list 1 is cast to ControllerLayer.
     */
    static void fixCinematicLinks()
    {
        if (cinematicOwner != null)
        {
            for (ControllerLayer layer = (ControllerLayer)Actor.actorLists[1]; layer != null; layer = (ControllerLayer)layer.next)
            {
                if (layer.params[3] == ((Actor)cinematicOwner).actorId)
                {
                    layer.params[3] = cinematicOwner.params[3];
                }

                if (layer.params[2] == ((Actor)cinematicOwner).actorId)
                {
                    layer.params[2] = cinematicOwner.params[2];
                }
            }

            cinematicOwner = null;
        }
    }
}
