/*
 * Keeps every game object in one of two static doubly linked lists, ordered by a key packed from
 * the pixel z, y and x of each object. Each frame, updateAll clears the per-actor updated mark,
 * runs update on each actor of both lists, then re-inserts actors whose position changed (flag 1)
 * and no longer fit their place. Drawing copies the visible actors of each list into a shared
 * buffer, quick-sorts it by the same key and draws it in that order. The type code picks the
 * per-frame behaviour in update and draw: pickups, touch triggers, state watchers, switches and
 * pooled attack effects that move, hit units or the player and then return to a pool of 30. Each
 * actor also carries an action queue, fall physics and a stun timer, and ten static popup slots
 * hold floating damage numbers that rise once drawn.
 */
package unnamed;

import java.util.Vector;

class Actor
{
    /**
     * Heads of the two lists, each kept in ascending getSortKey order by insertIntoList. Lookups,
     * attack scans and pickup/trigger logic use list 0; list 1 is searched only by
     * findActorByIdInLayer1 and drawn by drawLayer1.
     */
    static Actor[] actorLists = new Actor[2];

    /**
     * Shared scratch array that drawSortedList fills with the in-view actors of one list at a
     * time; it has room for 200 entries.
     */
    private static Actor[] sortBuffer = new Actor[200];

    /**
     * Number of valid entries at the front of sortBuffer for the list being drawn.
     */
    private static int sortCount = 0;

    /**
     * Set by update on entry and cleared for the whole list by clearUpdated, so an actor's update
     * runs at most once between two clears.
     */
    boolean updated = false;

    /**
     * Pending move as {targetX, targetY, velocityX, velocityY}, in fixed-point units, with
     * velocity taken per 1000 frameDelta units. setMoveTarget sets it and stepMove clears it to
     * null on arrival.
     */
    int[] targetPos;

    private int frameTimer = 0;

    /**
     * Counts down by frameDelta in tickPathTimer while positive; while it is above zero, render
     * draws the sprite twice. resetTimers sets -1, which counts as inactive.
     */
    private int pathTimer = -1;

    /**
     * Bit mask of directions: bits in 4112 move effects toward negative x and flip the sprite,
     * 8256 toward positive x, 1028 toward negative y and 2304 toward positive y (see
     * spawnAttackEffect).
     */
    int facing = 0;

    /**
     * Up to six rows from GameScreen2.newIntRows(6), created lazily by enqueueAction. Each row is
     * {actionCode, arg, count, count2, cooldown}, and decrementQueueTime counts slot 4 down.
     */
    protected int[][] actionQueue = null;

    /**
     * Row of actionQueue currently in use; advanceQueue wraps it back to 0.
     */
    protected int queueIndex = -1;

    /**
     * Result of the last applyGravity ground test; resetFall sets it false so the next check
     * decides afresh.
     */
    private boolean onGround = true;

    /**
     * Vertical speed in fixed-point units per 1000 frameDelta units; negative values move up. jump
     * subtracts from it and applyGravity adds gravity to it.
     */
    private int fallSpeed = 0;

    /**
     * Stun time left; isStunned is true while it is positive, reduceStun counts it down to no less
     * than 0, and a damaging hit in attackTargets zeroes it.
     */
    private int stunTimer = 0;

    /**
     * Following actor in the same list, or null at the tail; unlink clears it, so callers that
     * walk the list read it before anything that may unlink.
     */
    Actor next;

    private Actor prev;

    /**
     * Which actorLists entry holds this actor, or -1 when it is not linked; unlink uses it to
     * update the head when the actor is first.
     */
    private int listIndex = -1;

    /**
     * Behaviour code tested in update, draw, resetState and the blackout filter of drawSortedList.
     */
    int type;

    /**
     * Id matched by the find methods; since they reject ids of 0 or less, an actor with id 0 (as
     * spawnItem sets) is never found by id.
     */
    int actorId;

    /**
     * x, y and z are world positions in fixed point; the setters set flag 1 when a value changes,
     * which makes updateAll re-check list order.
     */
    int x;

    int y;

    int z;

    /**
     * Pixel position relative to the camera, recomputed by computeScreenPos at the start of draw;
     * attackTargets reads a unit's value from its last draw.
     */
    int screenX;

    int screenY;

    /**
     * Bit set tested with hasFlag: 1 position changed, 2 currently touched by the player, 4 dead,
     * 8 enabled, 64 hidden from draw and popups, 256 blocked from acting and slowed, 1024 falls
     * under gravity; 512 is set by spawnItem.
     */
    int statusFlags;

    /**
     * Per-type data whose slots each type reads differently, for example params[3] is the switch
     * state of type 66 and params[9] the move mode of type 90.
     */
    int[] params;

    /**
     * Palette index applied with setPalette before each draw; resetState sets it to 0 for type 14.
     */
    int actionParam = 0;

    /**
     * Animation player; null until setSprite is given a sprite, and most methods do nothing or
     * return a default while it is null.
     */
    AnimationState anim;

    /**
     * Hit points lowered by attackTargets; a value of -2 makes collidesWith ignore the actor.
     */
    int health = 0;

    /**
     * Box {x, y, width, height} relative to the actor, stored by setHitBox with width and height
     * made positive.
     */
    int[] hitBox = null;

    /**
     * Box {left, top, width, height} relative to the actor, centred on x with its bottom edge at y
     * (see setAttackBox).
     */
    int[] attackBox = null;

    /**
     * popupText, popupValues, popupOwners and popupDone are parallel arrays of ten slots; a slot
     * is free while its text is null. popupValues holds {x, startY, currentY}.
     */
    private static String[] popupText;

    private static int[][] popupValues;

    private static Actor[] popupOwners = null;

    /**
     * Set when updatePopup draws the slot and cleared when update ages it, so each drawn popup
     * rises one step per draw no matter how many actors run update.
     */
    private static boolean[] popupDone;

    /**
     * When false, the popup methods return at once and update skips popup ageing.
     */
    static boolean popupsEnabled = true;

    /**
     * Stack of finished type 90 actors pushed by recycle and popped by createOrRecycle; at most 30
     * are kept and extras are dropped.
     */
    private static Actor[] pool = new Actor[30];

    private static int poolSize = 0;

    /**
     * Replaces the sort buffer and forgets its count, so actors from the last draw are no longer
     * referenced.
     */
    static void resetBuffer()
    {
        sortBuffer = new Actor[200];
        sortCount = 0;
    }

    /**
     * Runs in a fixed order for list 0 and then list 1: clear marks, update all, then fix
     * ordering. During the fixing walk an actor that is re-inserted further along lets the loop
     * continue from its new neighbour, so actors it jumped over keep flag 1 and are checked on a
     * later frame.
     */
    static void updateAll()
    {
        Actor tmp;
        for (int i = 0; i < 2; i++)
        {
            clearUpdated(i);
            updateActors(i);
            for (tmp = actorLists[i]; tmp != null; tmp = tmp.next)
            {
                if (tmp.hasFlag(1))
                {
                    // re-insert actors whose sort key no longer fits their place in the list
                    Actor oldActor = tmp;
                    // Only the neighbours are compared, so an actor moves only when its key is
                    // above the next key or below the previous one; equal keys leave it in place.
                    if (((tmp.next != null) && (oldActor.getSortKey() > oldActor.next.getSortKey())) || ((tmp.prev != null) && (oldActor.getSortKey() < oldActor.prev.getSortKey())))
                    {
                        // unlink resets listIndex to -1, so the list number is saved first.
                        int oldList = oldActor.listIndex;
                        oldActor.unlink();
                        insertIntoList(oldActor,oldList);
                    }
                    // The flag is cleared even when no move was needed, so the actor is re-checked
                    // only after its position changes again.
                    tmp.setFlag(1,false);
                }
            }
        }
    }

    /**
     * Walks list i and clears updated on each actor so update can run on it again this frame.
     */
    static void clearUpdated(int i)
    {
        Actor tmp = actorLists[i];
        Actor nextActor = null;
        while (tmp != null)
        {
            nextActor = tmp.next;
            tmp.updated = false;
            tmp = nextActor;
        }
    }

    /**
     * Reads next before calling update because update can unlink the actor, which sets its next to
     * null and would end the walk early.
     */
    static void updateActors(int i)
    {
        Actor tmp = actorLists[i];
        Actor nextActor = null;
        while (tmp != null)
        {
            nextActor = tmp.next;
            tmp.update();
            tmp = nextActor;
        }
    }

    /**
     * Draws list 0 and then list 1, each sorted and culled on its own, so every actor of list 1
     * appears above every actor of list 0.
     */
    static void drawAllSorted()
    {
        for (int i = 0; i < 2; i++)
        {
            drawSortedList(i);
        }
    }

    /**
     * Builds the in-view subset of list i, sorts it ascending by sort key and draws it in that
     * order, so higher z, then larger y, then larger x is drawn later and on top.
     */
    static void drawSortedList(int i)
    {
        Actor tmp = actorLists[i];
        sortCount = 0;
        while (tmp != null)
        {
            if (tmp.isInView())
            {
                sortBuffer[sortCount] = tmp;
                sortCount++;
            }
            tmp = tmp.next;
        }
        // With no visible actors this is quickSort(buffer, 0, -1), which writes slot 0 back to
        // itself and stops.
        quickSort(sortBuffer,0,sortCount-1);
        for (int j = 0; j < sortCount; j++)
        {
            // During a blackout only actors of types 10, 12, 14 and 90 are drawn.
            if (!GameScreen2.isBlackout() || ((sortBuffer[j].type == 10) || (sortBuffer[j].type == 12) || (sortBuffer[j].type == 14) || (sortBuffer[j].type == 90)))
            {
                sortBuffer[j].draw();
            }
        }
    }

    /**
     * Draws list 1 in its stored order with no view test and no sorting; it depends on
     * insertIntoList having kept the list ordered.
     */
    static void drawLayer1()
    {
        Actor tmp = actorLists[1];
        sortCount = 0;
        while (tmp != null)
        {
            tmp.draw();
            tmp = tmp.next;
        }
    }

    /**
     * Returns -1 when this key is larger than the other and 1 otherwise, never 0, so equal keys
     * are treated as not larger.
     */
    private int compareKey(Actor actor)
    {
        if (this.getSortKey() > actor.getSortKey())
        {
            return -1;
        }
        return 1;
    }

    /**
     * Partitions by moving entries into the hole left by the pivot: from the right it skips keys
     * above the pivot, from the left keys at or below it, then drops the pivot into the meeting
     * slot. It recurses on the left part and loops on the right part. Keys 5, 2, 8 become 2, 5, 8
     * in one pass, with the pivot 5 landing in slot 1.
     */
    private static void quickSort(Actor[] actors,int start,int right)
    {

        while (true)
        {
            Actor pivot = actors[start];
            int i = start;
            int j = right;

            while (i < j)
            {
                while (actors[j].compareKey(pivot) == -1 && i < j)
                {
                    j--;
                }
                actors[i] = actors[j];

                while (actors[i].compareKey(pivot) == 1 && i < j)
                {
                    i++;
                }
                actors[j] = actors[i];
            }
            actors[i] = pivot;
            if (i - 1 > start)
            {
                quickSort(actors,start,i - 1);
            }
            if (right <= i + 1)
            {
                break;
            }
            start = i + 1;
        }
    }

    /**
     * Empties both lists and replaces the sort buffer; pooled type 90 actors stay in the pool
     * until clearRecyclePool.
     */
    static void freeAll()
    {
        for (int i = 0; i < 2; i++)
        {
            freeList(i);
        }
        resetBuffer();
    }

    /**
     * Unlinking the head always advances actorLists[i] to the next actor, so the loop ends once
     * the list is empty.
     */
    static void freeList(int i)
    {
        while (actorLists[i] != null)
        {
            actorLists[i].unlink();
        }
    }

    /**
     * Walks past every actor whose key is less than or equal to the new one, so the new actor goes
     * after equal keys and ties keep insertion order. The actor must not already be linked, or its
     * old neighbours would keep pointing at it.
     */
    static void insertIntoList(Actor actor,int i)
    {
        actor.listIndex = i;
        Actor prev = null;
        Actor tmp = actorLists[i];
        while (tmp != null && actor.getSortKey() >= tmp.getSortKey())
        {
            prev = tmp;
            tmp = tmp.next;
        }
        actor.prev = prev;
        actor.next = tmp;
        if (prev == null)
        {
            actorLists[i] = actor;
        }
        else
        {
            prev.next = actor;
        }
        if (tmp != null)
        {
            tmp.prev = actor;
        }
    }

    /**
     * Must be called only on a linked actor: with prev null it writes the head of
     * actorLists[listIndex], which for an unlinked actor is index -1.
     */
    final void unlink()
    {
        if (prev != null)
        {
            prev.next = next;
        }
        else
        {
            actorLists[listIndex] = next;
        }
        if (next != null)
        {
            next.prev = prev;
        }
        listIndex = -1;
        prev = null;
        next = null;
    }

    /**
     * Walks list 0 and records each actor in a Vector; an actor that comes round again is spliced
     * out by joining its prev to the actor after it. Vector.contains scans the whole vector, so
     * the walk is quadratic in list length.
     */
    static void removeDuplicates(int i)
    {
        Vector vector = new Vector();
        Actor tmp = actorLists[0];
        while (tmp != null)
        {
            Actor actor = tmp;
            tmp = tmp.next;
            if (vector.contains(actor))
            {
                actor.prev.next = tmp;
                tmp.prev = actor.prev;
            }
            else
            {
                vector.addElement(actor);
            }
        }
    }

    /**
     * Clears the queue, fall state and timers, then returns the type's own state to its start:
     * type 66 back to the idle animation, type 90 to move mode 0, type 14 to palette 0.
     */
    public void resetState()
    {
        clearQueue();
        resetFall();
        resetTimers();
        switch (type)
        {
            case 66:
                setAction(0);
                break;
            case 90:
                setMoveMode(0);
                break;
            case 14:
                actionParam = 0;
                break;
            case 13:
                break;
            }
    }

    /**
     * arg holds x, y and z in fixed point. Flags are cleared first, so a recycled actor loses its
     * dead and enabled bits. Flag 1 is set explicitly because the setters only set it on change,
     * and a reused actor may already sit at the same position.
     */
    public final void setup(int i,int[] arg)
    {
        statusFlags = 0;
        type = i;
        setX(arg[0]);
        setY(arg[1]);
        setZ(arg[2]);
        setFlag(1,true);
    }

    /**
     * A null sprite is ignored and keeps any earlier one; otherwise the AnimationState is created
     * on first use.
     */
    public final void setSprite(Sprite sprite)
    {

        if (sprite == null)
        {
            return;
        }
        if (anim == null)
        {
            anim = new AnimationState();
        }
        anim.setSprite(sprite);
    }

    /**
     * Returns -1 when there is no AnimationState.
     */
    public final int getAnimId()
    {

        if (anim == null)
        {
            return -1;
        }
        return anim.getAnimId();
    }

    /**
     * Passes the animation id and the second argument to AnimationState.play with true as the
     * third; callers here pass -1 or 1 as the second.
     */
    public final void playAnim(int i,int arg)
    {

        if (anim != null)
        {
            anim.play(i,arg,true);
        }
    }

    public final void setFlipFlags(int i)
    {

        if (anim == null)
        {
            return;
        }
        anim.flip = i;
    }

    /**
     * Takes pixel coordinates and converts each with pixelsToFixed before storing.
     */
    public final void setTilePos(int arg,int arg2)
    {

        setTileX(arg);
        setTileY(arg2);
    }

    /**
     * Stores the values unchanged through setX and setY, so callers pass fixed-point coordinates
     * (stepMove does).
     */
    public final void setPixelPos(int i,int arg)
    {

        setX(i);
        setY(arg);
    }

    final void setTileX(int i)
    {

        setX(GameScreen2.pixelsToFixed(i));
    }

    final void setTileY(int i)
    {

        setY(GameScreen2.pixelsToFixed(i));
    }

    final void setTileZ(int i)
    {

        setZ(GameScreen2.pixelsToFixed(i));
    }

    /**
     * Sets flag 1 only when the value actually changes; setY and setZ follow the same rule.
     */
    final void setX(int i)
    {

        if (x != i)
        {
            setFlag(1,true);
        }
        x = i;
    }

    private void setY(int i)
    {

        if (y != i)
        {
            setFlag(1,true);
        }
        y = i;
    }

    private void setZ(int i)
    {

        if (z != i)
        {
            setFlag(1,true);
        }
        z = i;
    }

    /**
     * A negative width or height is made positive and the origin is shifted by the old value: x
     * 10, width -4 becomes x 14, width 4.
     */
    final void setHitBox(int i,int arg,int arg2,int arg3)
    {
        int x = i;
        int y = arg;
        int w = arg2;
        int h = arg3;
        if (w < 0)
        {
            x -= w;
            w = -w;
        }
        if (h < 0)
        {
            y -= h;
            h = -h;
        }
        hitBox = new int[4];
        hitBox[0] = x;
        hitBox[1] = y;
        hitBox[2] = w;
        hitBox[3] = h;

    }

    /**
     * After the same sign fix as setHitBox, the box is centred on x and ends at y: (0, 0, 20, 30)
     * is stored as {-10, -30, 20, 30}.
     */
    final void setAttackBox(int i,int arg,int arg2,int arg3)
    {

        int x = i;
        int y = arg;
        int w = arg2;
        int h = arg3;

        if (w < 0)
        {
            x -= w;
            w = -w;
        }
        if (h < 0)
        {
            y -= h;
            h = -h;
        }
        attackBox = new int[4];
        attackBox[0] = x - w / 2;
        attackBox[1] = y - h;
        attackBox[2] = w;
        attackBox[3] = h;

    }

    /**
     * Always allocates a new array of length i; the first i values of arg are copied, so arg must
     * hold at least i entries, and a null arg leaves all zeros.
     */
    final void setParams(int[] arg,int i)
    {

        params = new int[i];
        if (arg != null)
        {
            System.arraycopy(arg,0,params,0,i);
        }
    }

    final void setFlag(int arg,boolean flag)
    {

        if (flag)
        {
            statusFlags |= arg;
        }
        else
        {
            statusFlags &= ~arg;
        }
    }

    /**
     * The sprite is flipped with mode 2 when facing contains any bit of 4112, and unflipped
     * otherwise.
     */
    void setDirection(int i)
    {

        facing = i;
        if (anim != null)
        {
            if ((facing & 4112) != 0)
            {
                anim.setFlip(2);
            }
            else
            {
                anim.setFlip(0);
            }

        }
    }

    /**
     * Adds without any bound, so health can go negative or past any maximum.
     */
    void addHealth(int i)
    {

        health += i;
    }

    /**
     * The getScaled methods convert the fixed-point position to pixels with fixedToPixels.
     */
    final int getScaledX()
    {

        return GameScreen2.fixedToPixels(x);
    }

    final int getScaledY()
    {

        return GameScreen2.fixedToPixels(y);
    }

    final int getScaledZ()
    {

        return GameScreen2.fixedToPixels(z);
    }

    /**
     * Searches list 0 only and returns the first match; ids of 0 or less return null at once.
     */
    public static Actor findActorById(int i)
    {
        if (i <= 0)
        {
            return null;
        }
        Actor tmp = actorLists[0];
        while (tmp != null)
        {
            if (tmp.actorId == i)
            {
                return tmp;
            }
            tmp = tmp.next;
        }
        return null;
    }

    public static Actor findActorByIdInLayer1(int i)
    {
        if (i <= 0)
        {
            return null;
        }
        Actor tmp = actorLists[1];
        while (tmp != null)
        {
            if (tmp.actorId == i)
            {
                return tmp;
            }
            tmp = tmp.next;
        }
        return null;
    }

    /**
     * Returns the first actor of list 0 with type 10 and the given id; the second argument does
     * not take part.
     */
    static Actor findActorByTypeAndId(int i,int arg2)
    {
        Actor tmp = actorLists[0];
        Actor nextActor = null;
        while (tmp != null)
        {
            nextActor = tmp.next;
            if (tmp.type == 10 && tmp.actorId == i)
            {
                return tmp;
            }
            tmp = nextActor;
        }
        return null;
    }

    /**
     * True when any bit of the mask is set, so a mask with several bits needs only one of them.
     */
    final boolean hasFlag(int i)
    {

        if ((statusFlags & i) != 0)
        {
            return true;
        }
        return false;
    }

    public final int getHealth()
    {

        return health;
    }

    /**
     * Requires the global GameScreen2.actorsCanAct switch and flag 256 clear.
     */
    final boolean canAct()
    {

        if (GameScreen2.actorsCanAct && !hasFlag(256))
        {
            return true;
        }
        return false;
    }

    /**
     * Asks the sprite for the current frame's box at the actor's pixel position and flip, giving
     * {left, top, right, bottom} in world pixels. It returns null when there is no animation, or
     * when the box is inverted, as for a frame with nothing in it.
     */
    public final int[] getFrameBounds()
    {

        if (anim == null || anim.sprite == null || anim.getAnimId() < 0)
        {
            return null;
        }
        int[] arr = new int[4];
        anim.sprite.getFrameBounds(arr,anim.getAnimId(),anim.getFrameIndex(),GameScreen2.fixedToPixels(x),GameScreen2.fixedToPixels(y),anim.flip);
        if (arr[2] < arr[0] || arr[3] < arr[1])
        {
            return null;
        }
        return arr;
    }

    /**
     * Same box for the frame before the current one; at frame 0 it returns the all-zero array
     * instead of null, and no inversion test is made.
     */
    public final int[] getPrevFrameBounds()
    {

        if (anim == null || anim.sprite == null || anim.getAnimId() < 0)
        {
            return null;
        }
        int[] arr = new int[4];
        new StringBuffer().append("anim:").append(anim.getAnimId()).append(" frame:").append(anim.getFrameIndex());
        if (anim.getFrameIndex() > 0)
        {
            anim.sprite.getFrameBounds(arr,anim.getAnimId(),anim.getFrameIndex()-1,GameScreen2.fixedToPixels(x),GameScreen2.fixedToPixels(y),anim.flip);
        }
        return arr;
    }

    /**
     * Type 90 counts as always visible. With no frame box, the fixed-point position is tested
     * against a 176 by 220 pixel camera area. With a box, any overlap with that area counts, edges
     * included: a box whose right edge equals the camera's left edge is in view.
     */
    private boolean isInView()
    {

        if (type == 90)
        {
            return true;
        }

        int[] arr = getFrameBounds();
        if (arr == null)
        {
            // 176x220 screen in 8-bit fixed point
            if (x >= GameScreen2.cameraX && y >= GameScreen2.cameraY && x <= GameScreen2.cameraX+45056 && y <= GameScreen2.cameraY+56320)
            {
                return true;
            }
            return false;
        }
        if (arr[2] >= GameScreen2.fixedToPixels(GameScreen2.cameraX) && arr[3] >= GameScreen2.fixedToPixels(GameScreen2.cameraY) && arr[0] <= GameScreen2.fixedToPixels(GameScreen2.cameraX) + 176 && arr[1] <= GameScreen2.fixedToPixels(GameScreen2.cameraY) + 220)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns null here, so collidesWith treats an object whose class does not replace this as
     * impossible to hit.
     */
    public int[] getCollisionBox()
    {

        return null;
    }

    /**
     * For a pixel point inside layer 2, returns a pixel row next to the tile grid: if the point is
     * blocked (mask 17), the last row of the tile holding y-8; if not, the last row before the
     * tile holding y+8. Points outside the layer return -1, which placeBeside reads as no place
     * found.
     */
    private static int findPlatformY(int i,int arg2)
    {
        int x = i;
        int y = arg2;
        if (x >= 0 && x < AnimationState.getLayerWidth(2) && y >= 0 && y < AnimationState.getLayerHeight(2))
        {
            if (GameScreen2.isAreaBlocked(x,y,17))
            {
                y -= 8;
                return GameScreen2.toPixelX(GameScreen2.toTileX(y)+1)-1;
            }
            else
            {
                y += 8;
                return GameScreen2.toPixelX(GameScreen2.toTileX(y))-1;
            }

        }
        return -1;
    }

    /**
     * Per-frame logic in a fixed order: skip if already updated or dead, advance animation and
     * path timer, then stepMove. While a move is under way, the method returns early, so popups
     * and type logic wait until the target is reached. Cases that break rather than return fall
     * through to the unlink at the end.
     */
    void update()
    {

        if (updated)
        {
            return;
        }
        updated = true;
        if (hasFlag(4))
        {
            return;
        }
        advanceAnimation();
        tickPathTimer();
        if (!stepMove())
        {
            return;
        }
        // Every actor's update runs this loop, but a slot ages only when popupDone shows it was
        // drawn since the last ageing, giving one step per draw.
        if (popupsEnabled && popupText != null)
        {
            for (int j = 0; j < 10; j++)
            {
                if (popupText[j] != null)
                {
                    // A slot whose owner is gone or dead is freed without ageing.
                    if (popupOwners[j] == null || popupOwners[j].hasFlag(4))
                    {
                        popupText[j] = null;
                        popupOwners[j] = null;
                    }
                    else if (popupDone[j])
                    {
                        // temp is how far the text has risen; once it reaches 35 pixels, the slot
                        // is freed.
                        int temp = popupValues[j][1] - popupValues[j][2];
                        if (temp < 35)
                        {
                            // The rise is 35 pixels per 4000 frameDeltaMs units, at least 1 a
                            // step: with frameDeltaMs 100, 3500/4000 is 0, so it is raised to 1.
                            int speed = 35*GameCanvas.frameDeltaMs/4000;
                            if (speed <= 0)
                            {
                                speed = 1;
                            }
                            popupValues[j][2] -= speed;
                        }
                        else
                        {
                            popupText[j] = null;
                            popupOwners[j] = null;
                        }

                        popupDone[j] = false;
                    }
                }
            }

        }
        // Actors that may not act still keep type 90 effects moving and hitting through
        // updateMoveState.
        if (!canAct())
        {
            if (type == 90)
            {
                updateMoveState();
            }
            return;
        }
        switch (type)
        {
            case -1:
                break;

            case 5:
                // Type 5 stays until its animation finishes, then breaks to the unlink below,
                // which removes it from its list without setting the dead flag.
                if (anim.isFinished())
                    break;
                return;

            case 13:
                return;

            case 14:
                // advanceAnimation already ran above, so type 14 animates twice per update.
                if (anim != null)
                {
                    advanceAnimation();
                }
                return;

            // Pickup spawned by spawnItem. It is live only while enabled and params[0] is -1, and
            // params[6] is the stage-parameter index for its kind (slot 2: 0 health, 5 stamina)
            // and amount (slot 6).
            case 16:
                if (!hasFlag(4) && !isDisabled() && params[0] == -1)
                {
                    int tmp1 = GameScreen2.getStageParam(params[6],2);
                    boolean flag1;
                    int[] arr;
                    SpellCaster caster = GameScreen2.player;
                    if (caster != null && !isDisabled())
                    {
                        if (params[0] != -1)
                        {
                            flag1 = false;
                        }
                        else
                        {
                            arr = getFrameBounds();
                            if (arr == null)
                            {
                                flag1 = false;
                            }
                            else
                            {
                                // narrow the pick-up area to a band in the middle of the frame
                                arr[2] -= arr[0];
                                // The frame box is turned into {x, y, width, height} and cut to
                                // its middle quarter of height: top 40, bottom 72 gives height 32,
                                // new top 52 and height 8. The band is in world pixels and is
                                // passed with a null owner, where the relative boxes elsewhere
                                // pass this.
                                arr[3] -= arr[1];
                                arr[1] += arr[3] * 3 / 8;
                                arr[3] /= 4;
                                flag1 = GameScreen2.checkCollision(arr,null,caster.attackBox,caster);
                            }
                        }
                    }
                    else
                    {
                        flag1 = false;
                    }

                    if (flag1)
                    {
                        int tmp2 = GameScreen2.getStageParam(params[6],6);
                        if (tmp1 == 0)
                        {
                            GameScreen2.player.gainHealth(tmp2);
                            GameScreen2.showText(new StringBuffer().append("\ufffd\ufffd\ufffd\ufffd\ufffd\u0638\ufffd\ufffd\ufffd").append(tmp2).toString(),2000);
                        }
                        else if (tmp1 == 5)
                        {
                            GameScreen2.player.gainStamina(tmp2);
                            GameScreen2.showText(new StringBuffer().append("\ufffd\ufffd\ufffd\u0735\ufffd\u0638\ufffd\ufffd\ufffd").append(tmp2).toString(),2000);
                        }
                        // Counts the pickup in slot 1 of the stats array.
                        GameScreen2.statsArray[1]++;
                        GameScreen2.noopWithId(6);
                        int idx = params[6];
                        int tmp4 = GameScreen2.getStageParam(idx,3);
                        // A non-negative slot 3 names a text to show in a message with the sprite
                        // and frame from slots 0 and 1.
                        if (tmp4 >= 0)
                        {
                            int tmp5 = GameScreen2.getStageParam(idx,0);
                            int tmp6 = GameScreen2.getStageParam(idx,1);
                            GameScreen2.showMessage(GameCanvas.replaceArg(GameCanvas.getString(34),GameScreen2.formatText(GameCanvas.getString(tmp4),8,1)),3000,GameScreen2.sprites[tmp5],tmp6);
                        }
                        // Dies after being collected, so later updates skip it at the dead check.
                        setDead();
                    }
                }
                return;

            case 18:
                return;

            // Touch trigger. Flag 2 records that the player is inside, so the event fires once per
            // entry and re-arms only after the player leaves. params[1] to params[5] feed
            // triggerEvent, and params[6] of 0 makes it fire only once.
            case 23:
                if (isDisabled())
                {
                    return;
                }
                if (GameScreen2.player == null)
                {
                    return;
                }
                if (GameScreen2.checkCollision(hitBox,this,GameScreen2.player.attackBox,GameScreen2.player))
                {

                    if (hasFlag(2))
                    {
                        return;
                    }
                    setFlag(2,true);
                    triggerEvent(params[1],params[2],params[3],params[4],params[5]);
                    if (params[6] == 0)
                    {
                        setDead();
                        return;
                    }
                }
                else if (hasFlag(2))
                {
                    setFlag(2,false);
                }
                return;

            // Exit point: on first touch it saves the stage state and starts a transition with
            // params[1] and params[2]; flag 2 blocks repeats while the player stays inside.
            case 24:
                if (isDisabled())
                {
                    return;
                }
                if (GameScreen2.player == null)
                {
                    return;
                }
                if (GameScreen2.checkCollision(hitBox,this,GameScreen2.player.attackBox,GameScreen2.player))
                {

                    if (hasFlag(2))
                    {
                        return;
                    }
                    setFlag(2,true);
                    GameScreen2.saveStageState(GameScreen2.stageNumber,true);
                    GameScreen2.startMenuTransition(params[1],params[2],false);
                    return;
                }
                else if (hasFlag(2))
                {
                    setFlag(2,false);
                }
                return;

            case 25:
                checkStateChange();
                return;

            // Touching it kills it and ends the stage when a level is active; flag 2 again limits
            // this to one firing per entry.
            case 65:
                if (isDisabled())
                {
                    return;
                }
                if (GameScreen2.player == null)
                {
                    return;
                }
                if (GameScreen2.checkCollision(hitBox,this,GameScreen2.player.attackBox,GameScreen2.player))
                {

                    if (hasFlag(2))
                    {
                        return;
                    }
                    setFlag(2,true);
                    setDead();
                    if (GameScreen2.isLevelActive()) GameScreen2.endStage(GameScreen2.activeChunk);
                    return;
                }

                if (hasFlag(2))
                {
                    setFlag(2,false);
                }
                return;

            // Switch driven by params[3]: 0 idle, looping params[0]; 1 plays params[1] once after
            // a touch; 2 plays params[2] once. State 1 ends by dying when params[2] is negative,
            // or by moving to 2 only once the player is no longer touching; state 2 returns to 0
            // when its animation ends.
            case 66:
                if (!isDisabled() && anim != null)
                {
                    if (GameScreen2.player == null || GameScreen2.player.attackBox == null)
                    {
                        return;
                    }
                    int[] box;
                    // A hitBox with zero width or height is replaced by the frame box, made
                    // relative to the actor: frame (100,40)-(120,72) with the actor at pixel
                    // (110,72) gives {-10, -32, 20, 32}.
                    if (hitBox[2] != 0 && hitBox[3] != 0)
                    {
                        box = hitBox;
                    }
                    else
                    {
                        // frame bounds as a box relative to the actor position
                        box = getFrameBounds();
                        if (box != null)
                        {
                            box[2] -= box[0];
                            box[3] -= box[1];
                            box[0] -= GameScreen2.fixedToPixels(x);
                            box[1] -= GameScreen2.fixedToPixels(y);
                        }
                    }
                    boolean touched = box != null && GameScreen2.checkCollision(box,this,GameScreen2.player.attackBox,GameScreen2.player);
                    if (params[3] == 1)
                    {
                        if (anim.isFinished())
                        {
                            if (params[2] < 0)
                            {
                                setDead();
                                return;
                            }
                            if (!touched)
                            {
                                setAction(2);
                                return;
                            }
                        }
                    }
                    else if (params[3] == 0)
                    {
                        if (touched && params[0] >= 0)
                        {
                            setAction(1);
                            return;
                        }
                    }
                    else if (params[3] == 2 && anim.isFinished())
                    {
                        setAction(0);
                    }
                }
                return;

            // Attack effect logic; see updateMoveState.
            case 90:
                updateMoveState();
                return;

            default:
                return;
        }

        // Reached only by type -1 and by type 5 after its animation ends; the actor leaves its
        // list but is not marked dead.
        unlink();
    }

    /**
     * Returns the time step used for this actor: the full frameDelta only when the game runs at
     * full speed and flag 256 is clear, otherwise 10/16 of it, so 80 becomes 50.
     */
    final int advanceAnimation()
    {

        int delta;
        if (GameScreen2.fullSpeed && !hasFlag(256))
        {
            delta = GameScreen2.frameDelta;
        }
        else
        {
            delta = GameScreen2.frameDelta*10/16;
        }

        if (anim != null)
        {
            anim.update(delta);
        }

        return delta;
    }

    /**
     * Only sets flag 4; the actor stays linked, and update and draw skip it, until something
     * unlinks it.
     */
    void setDead()
    {

        setFlag(4,true);
    }

    final void enable() {

        setFlag(8, true);
    }

    final void disable() {

        setFlag(8, false);
    }

    /**
     * True whenever flag 8 is clear; setup clears all flags, so new actors start disabled until
     * enabled.
     */
    final boolean isDisabled() {

        if (!hasFlag(8)) {
            return true;
        }
        return false;
    }

    final boolean isRemoved() {

        return hasFlag(4);
    }

    boolean isDead() {

        if (hasFlag(4)) {
            return true;
        }
        return false;
    }

    /**
     * Arguments of -1 keep the current coordinate; others are pixel targets. A non-zero speed
     * (pixels, converted to fixed) is split along the direction: if approxDistance gives 5000 for
     * a difference (3000, 4000) and speed is 1000, velocity is (600, 800). With no speed, a
     * positive arg5 sets the velocity to cover the distance in arg5 units. With neither, the
     * velocity is Integer.MAX_VALUE so the next stepMove snaps to the target.
     */
    void setMoveTarget(int arg, int arg2, int arg3, int arg5) {

        targetPos = new int[4];
        if (arg == -1) {
            targetPos[0] = x;
        }
        else {
            targetPos[0] = GameScreen2.pixelsToFixed(arg);
        }
        if (arg2 == -1) {
            targetPos[1] = y;
        }
        else {
            targetPos[1] = GameScreen2.pixelsToFixed(arg2);
        }
        int diffX = targetPos[0] - x;
        int diffY = targetPos[1] - y;
        int distance = GameScreen2.approxDistance(diffX, diffY);
        // When already at the target, the velocity slots stay 0 and the next stepMove snaps and
        // clears the target.
        if (distance <= 0) {
            return;
        }
        targetPos[2] = 0;
        targetPos[3] = 0;
        int speed = GameScreen2.pixelsToFixed(Math.abs(arg3));
        if (speed != 0) {
            targetPos[2] = speed * diffX / distance;
            targetPos[3] = speed * diffY / distance;
        } else if (arg5 > 0) {
            targetPos[2] = diffX * 1000 / arg5;
            targetPos[3] = diffY * 1000 / arg5;
        }
        else {
            targetPos[2] = Integer.MAX_VALUE;
            targetPos[3] = Integer.MAX_VALUE;
        }
    }

    /**
     * Returns true when there is no target or the target was reached in this call, false while
     * still moving, which makes update stop early.
     */
    boolean stepMove() {

        boolean flag = false;
        if (targetPos == null) {
            return true;
        }
        int arg = targetPos[0] - x;
        int arg2 = targetPos[1] - y;
        // The multiply is done in long because setMoveTarget can leave Integer.MAX_VALUE as
        // velocity, which would overflow an int product.
        int arg3 = (int) ((long) targetPos[2] * GameScreen2.frameDelta/1000);
        int arg4 = (int) ((long) targetPos[3] * GameScreen2.frameDelta/1000);
        int newX;
        int newY;
        // Each axis snaps to the target when it is within 256 units or when this frame's step
        // would pass it: at x 9000, target 10000, velocity 2000 and frameDelta 100, the step is
        // 200 and x becomes 9200.
        if (Math.abs(arg) > 256 && Math.abs(arg) > Math.abs(arg3)) {
            newX = x + arg3;
        } else {
            newX = targetPos[0];
        }
        if (Math.abs(arg2) > 256 && Math.abs(arg2) > Math.abs(arg4)) {
            newY = y + arg4;
        } else {
            newY = targetPos[1];
        }
        setPixelPos(newX, newY);
        // Arrival is judged in whole pixels, so the target is dropped once both coordinates round
        // to the target's pixel.
        if (GameScreen2.fixedToPixels(targetPos[0]) == GameScreen2.fixedToPixels(x) && GameScreen2.fixedToPixels(targetPos[1]) == GameScreen2.fixedToPixels(y)) {
            flag = true;
            targetPos = null;
        }
        return flag;
    }

    /**
     * Skips dead and hidden actors, computes the camera-relative position and then draws by type:
     * triggers and switches only while enabled, pickups only while live, type 13 directly with its
     * palette and no path-timer effect. Types not listed draw nothing here.
     */
    public void draw() {

        if (hasFlag(4)) {
            return;
        }
        if (hasFlag(64)) {
            return;
        }
        computeScreenPos();
        switch (type) {
            case 5:
                render();
                break;
            case 14:
                render();
                break;
            case 23:
            case 24:
            case 25:
                if (!isDisabled()) {
                    render();
                    return;
                }
                break;
            case 13:
                if (!isDisabled() && anim != null) {
                    anim.sprite.setPalette(actionParam);
                    anim.setPosition(screenX, screenY);
                    anim.draw();
                }
                break;
            case 90:
                // isInView is always true for type 90, so this test passes whenever the animation
                // exists.
                if (!hasFlag(4) && isInView() && anim != null) {
                    render();
                }
                break;
            case 16:
                if (!hasFlag(4)) {
                    if (!isDisabled() && params[0] == -1) {
                        render();
                    }
                }
                break;
            case 66:
                if (!isDisabled()) {
                    render();
                }
                break;
            case 65:
                if (!isDisabled()) {
                    render();
                }
                break;
        }
    }

    /**
     * Applies the palette and position; while pathTimer is positive it draws once with state bit 8
     * set and the colour from blendColor, then again with draw mode 0, then restores draw mode -1.
     */
    final void render() {

        if (anim == null) {
            return;
        }
        anim.sprite.setPalette(actionParam);
        anim.setPosition(screenX, this.screenY);
        if (hasPathTimer())
        {
            // while the timer runs, draw once with state slot 8 set, then again plainly
            GameCanvas.enableStateBit(8, false);
            GameCanvas.rowCache[8][1] = 0;
            GameCanvas.rowCache[8][2] = Integer.MAX_VALUE;
            // The blend amount cycles 0, 10 … 90 as frameCount goes through each block of ten
            // values.
            GameCanvas.rowCache[8][3] = GameScreen2.blendColor(0, 0, GameScreen2.frameCount % 10 * 10);
            anim.draw();
            GameCanvas.disableStateBit(8,false);
            anim.setDrawMode(0);
            anim.draw();
            anim.setDrawMode(-1);
        }
        else
        {
            anim.draw();
        }
    }

    final void resetTimers() {

        frameTimer = 0;
        pathTimer = -1;
    }

    private boolean hasPathTimer() {

        if (pathTimer > 0) {
            return true;
        }
        return false;
    }

    /**
     * Stops once the timer is no longer positive; the last subtraction can leave it below zero,
     * which still counts as inactive.
     */
    final void tickPathTimer() {

        if (!hasPathTimer()) {
            return;
        }
        pathTimer -= GameScreen2.frameDelta;
    }

    /**
     * World pixel position with no camera offset, unlike computeScreenPos.
     */
    final void computeWorldScreenPos() {

        screenX = GameScreen2.fixedToPixels(x);
        screenY = GameScreen2.fixedToPixels(y);
    }

    /**
     * Pixel position minus the camera in pixels: actor pixel 300 with camera pixel 250 draws at
     * 50.
     */
    final void computeScreenPos() {

        screenX = GameScreen2.fixedToPixels(x) - GameScreen2.fixedToPixels(GameScreen2.cameraX);
        screenY = GameScreen2.fixedToPixels(y) - GameScreen2.fixedToPixels(GameScreen2.cameraY);
    }

    /**
     * Packs pixel z above bit 40, y in bits 20 to 39 and x in the low 20 bits, so comparing keys
     * orders by z, then y, then x. z 0, y 10, x 5 gives 10485765. The order holds only while x and
     * y stay in 0 to 1048575.
     */
    private long getSortKey() {

        return (long)(((long)GameScreen2.fixedToPixels(z)) << 40) + (long)(((long)GameScreen2.fixedToPixels(y)) << 20) + (long)((long)GameScreen2.fixedToPixels(x));
    }

    /**
     * Enters the stage chunk for i, runs the script for arg2, then enables actor arg3, disables
     * arg4 and kills arg5. Ids of 0 or less find nothing and are skipped.
     */
    private static void triggerEvent(int i, int arg2, int arg3, int arg4, int arg5) {

        GameScreen2.tryEnterStage(GameScreen2.findChunkIndex(i));
        StageLoader.runEvent(GameScreen2.findScript(arg2));
        Actor tmp = findActorById(arg3);
        if (tmp != null) {
            tmp.setFlag(8, true);
        }
        tmp = findActorById(arg4);
        if (tmp != null) {
            tmp.setFlag(8, false);
        }
        tmp = findActorById(arg5);
        if (tmp != null) {
            tmp.setDead();
        }
    }

    /**
     * Runs the script only for a positive id.
     */
    protected static void startScript(int arg)
    {

        if (arg > 0) {
            StageLoader.runEvent(GameScreen2.findScript(arg));
        }
    }

    /**
     * Moves actor next to the actor with id arg2, trying first the left of its hitBox, then the
     * right, each spaced by the mover's attackBox width. Target at pixel 200 with hitBox x -10 and
     * width 20, and a mover width of 16, gives 174 and 226. If neither has a platform row, the
     * mover is put on the target and the target is disabled. Both boxes must be set.
     */
    public static void placeBeside(Actor actor, int arg2) {

        Actor tmp = findActorById(arg2);
        if (tmp != null && actor != null) {
            int posX = GameScreen2.fixedToPixels(tmp.x);
            int posY = GameScreen2.fixedToPixels(tmp.y);
            int leftX = posX + tmp.hitBox[0] - actor.attackBox[2];
            int rightX = posX + tmp.hitBox[0] + tmp.hitBox[2] + actor.attackBox[2];
            int pathY = findPlatformY(leftX, posY);
            if (pathY >= 0) {
                actor.setTilePos(leftX, pathY - GameScreen2.bannerOffset);
                new StringBuffer().append("\ufffd\ufffd\ufffd\u0375\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd").append(GameScreen2.stageNumber).append(", \ufffd\ufffd\ufffd\u0375\ufffd\ufffd\ufffd\ufffd\ufffd\ua8fa").append(leftX).append("\ufffd\ufffd").append(pathY);
                return;
            }
            pathY = findPlatformY(rightX, posY);
            if (pathY >= 0) {
                actor.setTilePos(rightX, pathY - GameScreen2.bannerOffset);
                new StringBuffer().append("\ufffd\ufffd\ufffd\u0375\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd").append(GameScreen2.stageNumber).append(", \ufffd\ufffd\ufffd\u0375\ufffd\ufffd\ufffd\ufffd\ufffd\ua8fa").append(rightX).append("\ufffd\ufffd").append(pathY);
                return;
            }
            actor.setTilePos(posX, posY);
            tmp.setFlag(8, false);
            new StringBuffer().append("\ufffd\ufffd\ufffd\u0375\ufffd\ufffd\ufffd\ufffd\ufffd/\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u03f0\ufffd\ufffd\uf8ecdisable\ufffd\u00f4\ufffd\ufffd\u0375\u38e1 ID\ufffd\ufffd").append(arg2).append("\ufffd\ufffd\ufffd\u0375\ufffd\ufffd\ufffd\ua8fa").append(posX).append("\ufffd\ufffd").append(posY);
        }
    }

    /**
     * Watches the actors whose ids are in params[0] to params[2] against the rule in params[3]: 0
     * needs flag 2 set, 1 needs it clear, 2 needs flag 4. Missing actors are skipped; any mismatch
     * stops the check. The event in params[4] to params[8] fires only if at least one actor was
     * found and none mismatched, after which this actor dies so it fires once.
     */
    private void checkStateChange() {

        if (isDisabled())
        {
            return;
        }
        boolean flag = false;
        boolean flag2 = false;
        for (int i = 0; i < 3; i++)
        {
            Actor actor = findActorById(params[i + 0]);
            if (actor != null)
            {
                int tmp = -1;
                boolean expected = true;
                switch (params[3])
                {
                    case 0:
                        tmp = 2;
                        expected = true;
                        break;

                    case 1:
                        tmp = 2;
                        expected = false;
                        break;

                    case 2:
                        tmp = 4;
                        expected = true;
                        break;

                    default:
                        new StringBuffer().append("wrong param of ST_PARAM_ACTOR_STATE of actorID: ").append(actorId);
                        break;
                }
                flag = actor.hasFlag(tmp);
                // Records the flags of the last actor examined in params[9].
                params[9] = actor.statusFlags;
                if (flag != expected)
                {
                    flag2 = false;
                    break;
                }
                flag2 = true;
            }
        }

        if (flag2)
        {
            triggerEvent(params[4],params[5],params[6],params[7],params[8]);
            setDead();
        }
    }

    /**
     * Stores the state in params[3] even with no animation, then picks the animation: state 0
     * plays params[0] with -1, states 1 and 2 play params[1] or params[2] with 1.
     */
    private void setAction(int action)
    {

        params[3] = action;
        if (anim == null)
        {
            return;
        }
        switch (action)
        {
            case 0:
                anim.setAnimation(params[0],-1);
                break;
            case 1:
                anim.setAnimation(params[1],1);
                break;
            case 2:
                anim.setAnimation(params[2],1);
                break;
            }
    }

    /**
     * Creates a type 16 pickup in list 0 at pixel (x, y), using stage parameters for its sprite
     * and animation. It returns null when the code has no parameters.
     */
    static Actor spawnItem(int i,int arg2,int arg3)
    {
        int actionCode = i;
        int x = arg2;
        int y = arg3;

        int[] actInfo;
        if ((actInfo = GameScreen2.getStageParams(actionCode)) == null)
        {
            return null;
        }
        int[] arr = {GameScreen2.pixelsToFixed(x),GameScreen2.pixelsToFixed(y),0};
        Actor actor = Actor.createOrRecycle(16,0,arr);
        actor.actorId = 0;
        actor.setSprite(GameScreen2.sprites[actInfo[0]]);
        actor.playAnim(actInfo[1],-1);

        int[] params = new int[9];
        // params[0] of -1 is what update and draw require for the pickup to be live, and params[6]
        // keeps the code for the lookups made when it is collected.
        params[0] = -1;
        params[1] = 0;
        params[2] = -1;
        params[3] = 0;
        params[4] = 0;
        params[5] = 0;
        params[6] = actionCode;
        params[7] = 0;
        actor.setParams(params,9);
        actor.setFlag(512,true);
        // Enabled at once, since setup leaves flag 8 clear.
        actor.setFlag(8,true);

        return actor;
    }

    /**
     * Drops every row and points back at slot 0.
     */
    public final void clearQueue()
    {

        actionQueue = null;
        queueIndex = 0;
    }

    /**
     * Writes a row for actionCode into slot node of the queue; an unknown action code adds
     * nothing. The row is {code, arg3, count, count2, 0}: a negative definition count gives count2
     * -1; a positive count is lowered by one and count2 takes definition slot 4, so count 3 with
     * slot 4 equal to 500 gives {code, arg3, 2, 500, 0}; a count of 0 leaves count2 at 0.
     */
    public final void enqueueAction(int arg2,int arg21,int arg3)
    {
        int actionCode = arg21;
        int node = arg2;

        int[] actInfo;
        if ((actInfo = GameScreen2.getActorDef(actionCode)) == null)
        {
            new StringBuffer().append("\ufffd\ufffd\ufffd\ufffd\ufffd:").append(actorId).append("\u03bb\ufffd\ufffd:").append(node).append("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:").append(actionCode).append("\u02a7\ufffd\ufffd, \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0427\ufffd\ufffd");
            return;
        }
        int[] arr = {actionCode,arg3,0,0,0};
        arr[2] = actInfo[2];
        int tmp = actInfo[4];
        if (arr[2] < 0)
        {
            arr[3] = -1;
        }
        else if ((arr[3] <= 0) && (arr[2] > 0))
        {
            arr[2]--;
            arr[3] = tmp;
        }
        if (actionQueue == null)
        {
            actionQueue = GameScreen2.newIntRows(6);
        }
        // A negative result from setRow means the row was not stored, and the method stops.
        if (GameScreen2.setRow(actionQueue,node,arr) < 0)
        {
            new StringBuffer().append("\ufffd\ufffd\ufffd\ufffd\ufffd:").append(actorId).append("\u03bb\ufffd\ufffd:").append(node).append("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:").append(actionCode).append("\u02a7\ufffd\u0723\ufffd \u05f0\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
            return;
        }
    }

    /**
     * Moves to the next row and wraps to 0 past slot 5, at an empty slot, or with no queue: with
     * rows 0 to 2 filled, index 2 goes to 3, finds it empty and becomes 0.
     */
    public final void advanceQueue() {

        queueIndex++;
        if (actionQueue == null || queueIndex >= 6 || actionQueue[queueIndex] == null)
        {
            queueIndex = 0;
        }
    }

    public final int[] getCurrentQueueEntry() {
        return GameScreen2.getRow(actionQueue, queueIndex);
    }

    /**
     * Returns the action definition named by the current row's code, or null when there is no
     * current row.
     */
    public final int[] getCurrentQueueItem() {

        int[] action = GameScreen2.getRow(actionQueue, queueIndex);
        if (action == null) {
            return null;
        }
        return GameScreen2.getActorDef(action[0]);
    }

    /**
     * Counts the current row's cooldown in slot 4 down by frameDelta, stopping at 0; rows whose
     * cooldown is already 0 are left alone.
     */
    public final void decrementQueueTime() {

        int[] action = getCurrentQueueEntry();
        if (action == null) {
            return;
        }
        if (action[4] > 0) {
            action[4] -= GameScreen2.frameDelta;
            if (action[4] < 0) {
                action[4] = 0;
            }
        }
    }

    /**
     * Spawns a type 90 attack effect for the current queue row when the row still has uses (count
     * at least 0 with count2 positive, or count -1) and its cooldown in slot 4 is over. Returns
     * null when any of this is missing. The effect row comes from the action's definition. Its
     * dropInfo[9] sets where the effect starts: 3 at absolute pixels, 2 relative to the layer 2
     * origin, otherwise relative to this actor.
     */
    public final Actor spawnAttackEffect(boolean arg) {

        Actor actor = null;
        int startPosX = 0;
        int startPosY = 0;
        int destPosX = 0;
        int destPosY = 0;
        int curAction = 1;
        int[] currEntry = getCurrentQueueEntry();
        int[] dropData = null;
        if (currEntry != null)
        {
            int[] nextAction = getCurrentQueueEntry();
            if (nextAction != null && (nextAction[2] >= 0 && nextAction[3] > 0 || nextAction[2] == -1))
            {
                nextAction = getCurrentQueueEntry();
                if (nextAction != null && nextAction[4] <= 0)
                {
                    int actId = GameScreen2.getActorDefValue(currEntry[0]);
                    int[] dropInfo = GameScreen2.getRowByIndex(actId);
                    if (dropInfo != null)
                    {
                        dropData = new int[8];
                        if (dropInfo[9] == 3)
                        {
                            startPosX = GameScreen2.pixelsToFixed(dropInfo[12]);
                            startPosY = GameScreen2.pixelsToFixed(dropInfo[13]);
                        }
                        else if (dropInfo[9] == 2)
                        {
                            startPosX = GameScreen2.pixelsToFixed(AnimationState.layerX(2)+dropInfo[12]);
                            startPosY = GameScreen2.pixelsToFixed(AnimationState.layerY(2)+dropInfo[13]);
                        }
                        else
                        {
                            startPosX = x + GameScreen2.pixelsToFixed(dropInfo[12]);
                            startPosY = y + GameScreen2.pixelsToFixed(dropInfo[13]);
                        }

                        // The destination is this actor's position shifted by dropInfo[11] along
                        // each facing bit, and computeDirectionAngle turns start and destination
                        // into the angle kept in params[7].
                        destPosX = x;
                        destPosY = y;
                        if ((facing & 4112) != 0)
                        {
                            destPosX -= dropInfo[11];
                        }
                        else if ((facing & 8256) != 0)
                        {
                            destPosX += dropInfo[11];
                        }
                        if ((facing & 1028) != 0)
                        {
                            destPosY -= dropInfo[11];
                        }
                        else if ((facing & 2304) != 0)
                        {
                            destPosY += dropInfo[11];
                        }

                        curAction = GameScreen2.computeDirectionAngle(startPosX,startPosY,destPosX,destPosY);
                        dropData[0] = actId;
                        dropData[1] = currEntry[1];
                        dropData[2] = destPosX;
                        dropData[3] = destPosY;
                        dropData[4] = startPosX;
                        dropData[5] = startPosY;
                        dropData[6] = 1;
                        dropData[7] = curAction;
                    }
                }
            }
        }
        if (dropData == null)
        {
            return null;
        }
        // Starts at the computed start point with z 1 and is linked into list 0.
        int[]  arr = {dropData[4],dropData[5],dropData[6]};
        int cx = 90;
        actor = Actor.createOrRecycle(cx,0,arr);
        int[] drInfo = GameScreen2.getRowByIndex(dropData[0]);
        if (drInfo != null && drInfo[0] >= 0 && drInfo[1] >= 0)
        {
            boolean isAnim = false;
            // The animation loops (-1) only for an effect that starts relative to its owner (mode
            // 0) with positive speed and range, which ends by range; every other effect plays once
            // (1) and ends with its animation.
            if (drInfo[9] != 0 || drInfo[10] <= 0 || drInfo[11] <= 0)
            {
                isAnim = true;
            }

            actor.setSprite(GameScreen2.sprites[drInfo[0]]);
            actor.playAnim(drInfo[1],isAnim ? 1 : -1);
        }
        Actor owner = this;
        if (owner == null)
        {
            if (dropData[7] == 270)
            {
                actor.setDirection(4112);
            }
            else
            {
                actor.setDirection(8256);
            }
        }
        else
        {
            actor.setDirection(owner.facing);
        }

        // Type 90 params: 0 effect row, 1 target side for attackTargets (1 player, else units), 2
        // and 3 destination, 4 and 5 start, 6 z, 7 angle, 8 owner id, 9 move mode, 10 hits left
        // from drInfo[8], or 0 without drInfo.
        int[] arr2 = new int[11];
        int ownerId = owner != null ? owner.actorId : -1;
        System.arraycopy(dropData,0,arr2,0,8);

        arr2[8] = ownerId;
        arr2[9] = 0;
        if (drInfo != null)
        {
            arr2[10] = drInfo[8];
        }

        actor.setParams(arr2,arr2.length);
        actor.setFlag(8,true);
        // Gravity is turned off for the effect, which makes the applyGravity call in
        // updateMoveState return at once.
        actor.setFlag(1024,false);
        actor.resetState();
        return actor;
    }

    /**
     * Definition slot 7 holds effect bits: 1 starts a blackout, 2 a shake, each for slot 8's
     * duration, where a negative duration becomes Integer.MAX_VALUE.
     */
    final void startEffects()
    {

        int[] currItem = getCurrentQueueItem();
        if (currItem == null)
        {
            return;
        }
        int flags = currItem[7];
        int arg = currItem[8];
        if (flags != 0)
        {
            if (arg < 0)
            {
                arg = 2147483647;
            }
            if ((flags & 1) != 0)
            {
                GameScreen2.setBlackout(arg);
            }
            if ((flags & 2) != 0)
            {
                GameScreen2.startShake(arg,1,1,40);
            }
        }
    }

    /**
     * Clears the blackout and shake bits only when the duration in slot 8 is 0 or negative;
     * effects with a positive duration are left running here.
     */
    final void stopEffects()
    {

        int[] currItem = getCurrentQueueItem();
        if (currItem == null)
        {
            return;
        }
        int arg = currItem[8];
        if (arg > 0)
        {
            return;
        }
        int flags = currItem[7];
        if (flags != 0)
        {
            if ((flags & 1) != 0)
            {
                GameScreen2.clearBlackout();
            }
            if ((flags & 2) != 0)
            {
                GameScreen2.stopShake();
            }
        }
    }

    /**
     * An actor with health -2 or no collision box is never hit; otherwise the boxes are tested
     * with boxesOverlap.
     */
    private static boolean collidesWith(Actor actor,int[] box) {

        int[] collision = null;

        if (actor.health == -2) {
            return false;
        }
        collision = actor.getCollisionBox();
        if (collision == null) {
            return false;
        }
        return GameCanvas.boxesOverlap(box, collision);
    }

    /**
     * Builds a {left, top, right, bottom} pixel box by mode: 1 a square of half-size size around
     * the position, so (100, 50) with size 8 gives {92, 42, 108, 58}; 2 the first collision rect
     * of the current frame; 3 that of frame 0; 4 the frame bounds. For modes 2 and 3, a frame with
     * no rects leaves {0, 0, 0, 0}, not null. Inverted boxes become null.
     */
    private int[] getAttackRect(int arg,int arg2) {

        int screenSelfX = GameScreen2.fixedToPixels(x);
        int screenSelfY = GameScreen2.fixedToPixels(y);
        int mode = arg;
        int size = arg2;
        int[] ret = null;
        if (mode == 1)
        {
            ret = new int[4];
            ret[0] = screenSelfX - size;
            ret[1] = screenSelfY - size;
            ret[2] = screenSelfX + size;
            ret[3] = screenSelfY + size;
        }
        else if (anim != null && anim.sprite != null && anim.getAnimId() >= 0)
        {
            int animId = anim.getAnimId();
            int aniframe = anim.getFrameIndex();
            Sprite actSprite = anim.sprite;
            int index = -1;
            ret = new int[4];
            if (mode == 2)
            {
                index = actSprite.getFrameId(animId,aniframe);
                index = actSprite.getCollisionRectCount(index);
                if (index > 0)
                {

                    actSprite.getCollisionRect(animId,aniframe,0,ret,anim.flip,true);
                    ret[0] += screenSelfX;
                    ret[1] += screenSelfY;
                    // The sprite fills {x, y, width, height} relative to the actor, and these
                    // lines turn it into world edges.
                    ret[2] += ret[0];
                    ret[3] += ret[1];
                }

            }
            else if (mode == 3)
            {
                index = actSprite.getFrameId(animId,0);
                index = actSprite.getCollisionRectCount(index);
                if (index > 0)
                {
                    actSprite.getCollisionRect(animId,0,0,ret,anim.flip,true);
                    ret[0] += screenSelfX;
                    ret[1] += screenSelfY;
                    ret[2] += ret[0];
                    ret[3] += ret[1];
                }

            }
            else if (mode == 4)
            {
                ret = getFrameBounds();
            }

        }
        if (ret != null && (ret[2] < ret[0] || ret[3] < ret[1]))
        {
            ret = null;
        }
        return ret;
    }

    /**
     * The effect row's slots 3 and 4 give the mode and size for getAttackRect.
     */
    private int[] getRectForCode(int code)
    {

        int[] action = GameScreen2.getRowByIndex(code);
        if (action== null)
        {
            return null;
        }
        return getAttackRect(action[3],action[4]);
    }

    /**
     * Mode 1 is the ending phase: the effect switches to the end sprite and animation in row slots
     * 6 and 7, played once, or recycles at once when either is missing or there is no animation.
     */
    private void setMoveMode(int i) {
        params[9] = i;
        if (params[9] == 1) {
            int[] arr = GameScreen2.getRowByIndex(params[0]);
            if (anim == null || arr == null || arr[6] < 0 || arr[7] < 0) {
                recycle();
            }
            else {
                setSprite(GameScreen2.sprites[arr[6]]);
                playAnim(arr[7], 1);
            }
        }
    }

    /**
     * Applies dmg to everything the box overlaps and returns how many targets were hit. Mode 1
     * checks only the player, who is skipped in caster modes 100 and 22. Any other mode scans list
     * 0 for type 12 units that are enabled, not dying and whose params[13] is not 6.
     */
    private int attackTargets(int[] box,int arg2,int arg3,int arg4,int arg5)
    {

        int[] attackrange = box;
        int facing = arg2;
        int dmg = arg3;
        int mode = arg4;
        if (attackrange == null)
        {
            return 0;
        }
        if (!canAct())
        {
            return 0;
        }
        int count = 0;

        if (mode == 1)
        {
            SpellCaster caster = GameScreen2.player;
            boolean condition2 = true;
            if (caster.mode == 100 || caster.mode == 22)
            {
                condition2 = false;
            }

            if (condition2 && Actor.collidesWith(GameScreen2.player,attackrange))
            {
                GameScreen2.player.takeHit(facing,dmg);
                count++;
            }
        }
        else
        {
            Actor actor = actorLists[0];
            Unit unit = null;
            while (actor != null)
            {
                if (actor.type == 12 && Actor.collidesWith((unit = (Unit)actor),attackrange))
                {
                    boolean condition = false;
                    if (!unit.isDying() && unit.params[13] != 6 && unit.hasFlag(8))
                    {
                        condition = true;
                    }

                    if (condition)
                    {
                        // A stunned unit, or one with negative health, still counts as hit but
                        // takes no damage or popup.
                        if (!unit.isDying() && unit.health >= 0 && !unit.isStunned())
                        {
                            // Health 10 with dmg 15 drops to 0 and state 6; dmg 10 leaves exactly
                            // 0, which is not below 0, so state 5 and the stun timer is zeroed.
                            unit.health -= dmg;
                            if (unit.health < 0)
                            {
                                unit.health = 0;
                                unit.setState(6);
                            }
                            else
                            {
                                unit.setState(5);
                                ((Actor) unit).stunTimer = 0;
                            }
                            // The popup shows the damage as a negative number above the unit,
                            // lifted by its attackBox height when it has one.
                            showPopup(unit,Integer.toString(-dmg),unit.screenX,unit.screenY - (unit.attackBox != null ? unit.attackBox[3] : 0));
                        }
                        GameScreen2.noopWithId(9);
                        count++;
                    }
                }
                actor = actor.next;
            }
        }

        return count;
    }

    /**
     * Attacks with the current queue item: the definition named by its first entry gives the rect
     * mode and size in slots 10 and 11, the item's slot 12 is the damage, and type 10 actors hit
     * units while others hit the player. A current row must exist. Returns true when something was
     * hit.
     */
    public final boolean performAttack()
    {

        int[] cureData = getCurrentQueueItem();
        int[] action = GameScreen2.getActorDef(cureData[0]);
        int[] arr2 = null;
        if ((arr2 = (action == null ? null : getAttackRect(action[10],action[11]))) == null)
        {
            return false;
        }
        int ret = attackTargets(arr2,facing,cureData[12],type == 10 ? 0 : 1,-1);
        if (ret > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * params[10] is the effect's remaining hit budget: it drops by one on each frame that hits
     * anything, however many targets, and the effect is done when it reaches 0. From 2: one hit
     * leaves 1 (false), the next 0 (true). A budget of 0 is done at the first call; a negative
     * budget never ends this way.
     */
    private boolean hitTargets(int[] box)
    {

        int[] arr = GameScreen2.getRowByIndex(params[0]);
        if (arr == null)
        {
            return false;
        }
        int count = attackTargets(box,facing,arr[5],params[1],-1);
        if (params[10] >= 0)
        {
            if (count > 0)
            {
                params[10]--;
            }
            if (params[10] <= 0)
            {
                return true;
            }
            return false;
        }

        return false;
    }

    /**
     * Advances a type 90 effect. In mode 0, row slot 9 picks its motion: 0 flies horizontally at
     * slot 10 speed per 1000 frameDelta units along facing, or follows its owner when it has no
     * speed; 1 follows the owner; 2 sits at the layer 2 origin plus slots 12 and 13. It then hits
     * what it touches. Mode 1 keeps hitting until its end animation finishes, then recycles.
     */
    private void updateMoveState()
    {

        boolean done = false;
        switch (params[9])
        {
            case 0:
            {
                int[] arr = GameScreen2.getRowByIndex(params[0]);
                if (arr != null)
                {
                    int[] arr2 = null;
                    if (arr[9] == 0)
                    {
                        arr2 = getRectForCode(params[0]);
                        Actor actor = findActorById(params[8]);
                        if (arr[10] > 0)
                        {
                            int speed = arr[10];
                            if ((facing & 4112) != 0)
                            {
                                speed = -speed;
                            }
                            // x and y are written directly, so flag 1 is not set and list order is
                            // not re-checked for this move.
                            x += speed*GameScreen2.frameDelta/1000;
                            y += 0*GameScreen2.frameDelta/1000;
                        }
                        else if (actor != null)
                        {
                            x = actor.x;
                            y = actor.y;
                        }
                        // The box from before the move is merged with the box after it, so a fast
                        // effect also hits what it passed over in this frame.
                        arr2 = GameScreen2.mergeBounds(arr2,getRectForCode(params[0]));
                    }
                    else if (arr[9] == 1)
                    {
                        arr2 = getRectForCode(params[0]);
                        Actor actor = findActorById(params[8]);
                        if (actor != null)
                        {
                            x = actor.x;
                            y = actor.y;
                        }
                        arr2 = GameScreen2.mergeBounds(arr2,getRectForCode(params[0]));
                    }
                    else
                    {
                        if (arr[9] == 2)
                        {
                            x = GameScreen2.pixelsToFixed(AnimationState.layerX(2)+arr[12]);
                            y = GameScreen2.pixelsToFixed(AnimationState.layerY(2)+arr[13]);
                        }
                        arr2 = getRectForCode(params[0]);
                    }

                    // Mode 0 ends when the hit budget is used up, when a flying effect with a
                    // range passes that range from its start, or otherwise when its animation
                    // finishes.
                    if (hitTargets(arr2))
                    {
                        setMoveMode(1);
                        done = true;
                    }
                    else if (arr[9] == 0 && arr[10] > 0 && arr[11] > 0)
                    {
                        if (arr[11] > 0)
                        {
                            int selfX = GameScreen2.fixedToPixels(x);
                            int selfY = GameScreen2.fixedToPixels(y);
                            int destX = GameScreen2.fixedToPixels(params[4]);
                            int destY = GameScreen2.fixedToPixels(params[5]);
                            // Distances are compared squared: range 50 from start (100, 40) ends
                            // at (151, 40), since 2601 is more than 2500.
                            if (GameScreen2.distanceSquared(selfX,selfY,destX,destY) > arr[11]*arr[11])
                            {
                                setMoveMode(1);
                                done = true;
                            }

                        }

                    }
                    else
                    {
                        if (anim != null && anim.isFinished())
                        {
                            setMoveMode(1);
                            done = true;
                        }

                    }
                }
                break;
            }

            case 1:
                hitTargets(getRectForCode(params[0]));
                if (anim.isFinished())
                {
                    recycle();
                }
                break;

            default:
                break;
        }
        // Gravity applies only if flag 1024 is set, which spawnAttackEffect clears.
        applyGravity();
    }

    /**
     * Marks the effect dead and, if the pool has room for fewer than 30, pushes it for
     * createOrRecycle; it is unlinked either way.
     */
    private void recycle()
    {

        setDead();
        if (poolSize < 30)
        {
            pool[poolSize] = this;
            poolSize++;
        }
        unlink();
    }

    final void resetFall()
    {

        onGround = false;
        fallSpeed = 0;
    }

    final boolean isOnGround()
    {

        return onGround;
    }

    /**
     * Adds an upward speed of 65536, since negative fallSpeed moves up in applyGravity.
     */
    final void jump(int i)
    {
        fallSpeed = fallSpeed - 65536;
    }

    /**
     * Only for actors with flag 1024. The actor is grounded when not rising and the tile just
     * below its feet (y plus bannerOffset plus 1 pixel) is flagged. Otherwise gravity adds 131072
     * per 1000 frameDelta units, so frameDelta 50 adds 6553, and the speed is turned into this
     * frame's step.
     */
    final void applyGravity()
    {

        if (!hasFlag(1024))
        {
            return;
        }
        boolean result = true;
        if (!(fallSpeed >= 0 && GameScreen2.isTileFlagSetAt(GameScreen2.fixedToPixels(x),GameScreen2.fixedToPixels(y)+GameScreen2.bannerOffset+1)))
        {
            result = false;
        }
        onGround = result;
        if (onGround)
        {
            fallSpeed = 0;
            return;
        }
        int[] bound = getFrameBounds();
        int bottom = 1;
        if (bound != null)
        {
            // Half the frame height is used as the head offset when rising; with no frame box it
            // is 1 pixel.
            bottom = (bound[3]-bound[1])/2;
        }
        fallSpeed += 131072*GameScreen2.frameDelta/1000;
        int speed  = fallSpeed*GameScreen2.frameDelta/1000;
        if (speed != 0)
        {
            int dir = 17;
            int absSpeed = speed;
            int leftX = x;
            int finalY;
            // Rising probes the head row with tile mask 1, falling probes the feet row with mask
            // 17; the probe moves and is turned back into y at the end.
            if (speed < 0)
            {
                dir = 1;
                finalY = y - GameScreen2.pixelsToFixed(bottom+1);
            }
            else
            {
                finalY = y + GameScreen2.pixelsToFixed(GameScreen2.bannerOffset);
            }

            if (!GameScreen2.isTileFlagSet(GameScreen2.toTileX(GameScreen2.fixedToPixels(leftX)),GameScreen2.toTileX(GameScreen2.fixedToPixels(finalY)),dir))
            {
                // move in steps of at most 4 pixels until a blocking tile is met
                int delta;
                // Moves the probe in steps of at most 4 pixels, so a step of 10 pixels is tried as
                // 4, 4 and 2, and stops at the first blocked tile.
                while (absSpeed != 0)
                {
                    if (Math.abs(absSpeed) > GameScreen2.pixelsToFixed(4))
                    {
                        delta = GameScreen2.pixelsToFixed(4);
                    }
                    else
                    {
                        delta = Math.abs(absSpeed);
                    }
                    delta *= ((absSpeed > 0) ? 1 : -1);
                    finalY += delta;
                    if (GameScreen2.fixedToPixels(finalY)+GameScreen2.bannerOffset > GameScreen2.getMapHeight())
                    {
                        // A probe that would pass the map bottom is put back to y.
                        finalY = y;
                    }
                    if (GameScreen2.isTileFlagSet(GameScreen2.toTileX(GameScreen2.fixedToPixels(leftX)),GameScreen2.toTileX(GameScreen2.fixedToPixels(finalY)),dir))
                    {
                        // On a hit the probe snaps to the tile edge: rising, to the first row
                        // below the blocking tile; falling, to the last row above it. The speed is
                        // reset to 0.
                        if (speed < 0)
                        {
                            finalY = GameScreen2.pixelsToFixed(GameScreen2.toPixelX(GameScreen2.toTileX(GameScreen2.fixedToPixels(finalY))+1));
                        }
                        else
                        {
                            finalY = GameScreen2.pixelsToFixed(GameScreen2.toPixelX(GameScreen2.toTileX(GameScreen2.fixedToPixels(finalY)))-1);
                        }

                        new StringBuffer().append("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0423\ufffd\ufffd\ufffd\ufffd\ufffd").append(GameScreen2.fixedToPixels(finalY)).append("\ufffd\u01f7\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u0423\ufffd").append(GameScreen2.isTileFlagSet(GameScreen2.toTileX(GameScreen2.fixedToPixels(x)),GameScreen2.toTileX(GameScreen2.fixedToPixels(finalY)),dir));
                        fallSpeed = 0;
                        break;
                    }

                    absSpeed -= delta;
                }
            }
            int newY;
            if (speed < 0)
            {
                newY = finalY + GameScreen2.pixelsToFixed(bottom);
            }
            else
            {
                newY = finalY - GameScreen2.pixelsToFixed(GameScreen2.bannerOffset);
            }
            setY(newY);
        }
    }

    public final boolean isStunned()
    {

        if (stunTimer > 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Only counts down a positive timer and stops at 0.
     */
    public final void reduceStun(int i)
    {

        if (stunTimer > 0)
        {
            stunTimer -= i;
            if (stunTimer < 0)
            {
                stunTimer = 0;
            }
        }
    }

    public final void setStun(int i)
    {

        stunTimer = i;
    }

    /**
     * Creates an actor of type i in list 0.
     */
    public static Actor createActor(int i,int[] arg)
    {

        return Actor.createOrRecycle(i,0,arg);
    }

    /**
     * Type 90 actors are taken from the pool, last in first out, when it has any; all others are
     * new. setup resets only flags, type and position, so other fields of a reused actor keep
     * their old values until the caller sets them. The actor is then linked into list arg2.
     */
    public static Actor createOrRecycle(int i,int arg2,int[] arg3)
    {
        Actor actor = null;
        int type = i;
        if (type == 90)
        {
            if (poolSize > 0)
            {
                poolSize--;
                actor = pool[poolSize];
            }
            else
            {
                actor = new Actor();
            }
        }
        else
        {
            actor = new Actor();
        }
        actor.setup(i,arg3);
        insertIntoList(actor,arg2);

        return actor;
    }

    /**
     * Allocates the ten popup slots; must run before showPopup, which returns while popupText is
     * null.
     */
    public static void initPopups()
    {

        if (!popupsEnabled)
        {
            return;
        }
        popupText = new String[10];
        popupValues = new int[10][3];
        popupOwners = new Actor[10];
        popupDone = new boolean[10];
    }

    /**
     * Drops the popup arrays, after which show, update and the ageing in update do nothing.
     */
    public static void freePopups()
    {

        if (!popupsEnabled)
        {
            return;
        }
        popupText = null;
        popupValues = null;
        popupDone = null;
        popupOwners = null;
    }

    /**
     * Puts the text in the first free slot with {x, y, y}, so it has not risen yet; a dead owner
     * or a full table leaves the text unshown.
     */
    public static void showPopup(Actor actor, String text, int x, int y) {
        if (!popupsEnabled) {
            return;
        }
        if (actor != null && !actor.hasFlag(4)) {
            if (popupText == null) {
                return;
            }
            for (int i = 0; i < 10; i++) {
                if (popupText[i] == null) {
                    popupText[i] = text;
                    popupOwners[i] = actor;
                    popupValues[i][0] = x;
                    popupValues[i][1] = y;
                    popupValues[i][2] = y;
                    popupDone[i] = false;
                    return;
                }
            }
        }
    }

    /**
     * Draws each of the actor's popups not yet drawn since the last ageing, with sprite 6 and
     * palette 6. An x of 0 keeps the stored x; a y of 0 draws at the stored start y with no rise;
     * any other y is lifted by the rise so far: start 100, current 90 and y 120 draw at 110. Then
     * it marks the slot drawn so update ages it once.
     */
    public static void updatePopup(Actor actor, int x, int y) {
        if (!popupsEnabled) {
            return;
        }
        if (actor != null) {
            int newX;
            int newY;
            if (actor.hasFlag(4) || actor.hasFlag(64)) {
                return;
            }
            if (popupText == null) {
                return;
            }
            for (int i = 0; i < 10; i++) {
                if (popupText[i] != null && popupOwners[i] == actor && !popupDone[i]) {
                    if (x == 0) {
                        newX = popupValues[i][0];
                    } else {
                        newX = x;
                    }
                    if (y == 0) {
                        newY = popupValues[i][1];
                    } else {
                        newY = y - (popupValues[i][1] - popupValues[i][2]);
                    }
                    GameScreen2.sprites[6].setPalette(6);
                    GameScreen2.sprites[6].drawText(GameCanvas.screenGraphics, popupText[i], newX, newY, 1, true);
                    popupDone[i] = true;
                }
            }
        }
    }

    /**
     * Clears the references held by the pool and empties it.
     */
    public static void clearRecyclePool()
    {

        for (int i = 0; i < poolSize; i++)
        {
            pool[i] = null;
        }
        poolSize = 0;
    }

}
