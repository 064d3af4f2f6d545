/*
 * Runs every level object and the key-driven hero through one Actor class, with behaviour chosen
 * by kind and by state, which doubles as the current animation sequence. load builds the static
 * actors array from a level stream; update then sends each actor to its per-kind logic, move adds
 * velocity plus carrier push to the position, animate steps packed frame entries, and draw renders
 * the current tile. Static fields such as hero, powered, inputLocked, probeX/probeY and the
 * spawned projectile list carry state between actors within a tick. The hero's tick runs a fixed
 * order: cooldown, a lookahead probe, gravity, death reset, input or idling, then seven tile
 * probes that trim velocity and push.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Actor
{
    /**
     * Values of kind. update dispatches on these six; a kind of 2, or above 6, matches no branch
     * there and gets no per-tick logic.
     */
    public static final int TYPE_PLATFORM = 0;
    public static final int TYPE_HERO = 1;
    public static final int TYPE_GHOST = 3;
    public static final int TYPE_DOOR = 4;
    public static final int TYPE_COIN = 5;
    public static final int TYPE_HAMMER = 6;

    public static final int[] rankThresholds = new int[]
    {
        80, 100, 120, 140, 171
    };

    /**
     * Projectiles created by the fire key in handleInput; updateMoving removes one when it lands
     * inside a target's box. They are added only here, never to actors.
     */
    public static Vector spawned = new Vector();
    public static int spawnCount;

    /**
     * Indexed by each actor's index field. Collected or finished actors set their own slot to
     * null, so any loop over it must skip nulls, as the death reset in tick does.
     */
    public static Actor[] actors;
    public static int count;
    /**
     * The last TYPE_HERO record read by load; collision, carrier and tile code read it directly.
     */
    public static Actor hero;
    public static Actor[] sortedActors;
    public static int sortedCount;
    /**
     * Hero position at load, restored by the death reset in tick.
     */
    public static int startX;
    public static int startY;
    public static int spawnX;
    public static int spawnY;
    public static int levelScore;
    public static int typeCount = 0;
    /**
     * Actor placed relative to the view origin by followCamera and centerCamera.
     */
    public static Actor camera;
    /**
     * Set by updateCarrier when the hero touches it; while set, isKeyHeld ignores held keys and
     * applyGravity skips its gravity and landing step. handleInput and applyGravity both clear it.
     */
    public static boolean inputLocked = false;
    /**
     * Set when the hero touches a state-1 actor in updateCarrier. A door in state 9 stays frozen
     * until then, and a type-3 tile only sets exited once it is true.
     */
    public static boolean powered;
    /**
     * Lookahead point: current position plus two ticks of velocity plus push. tick rebuilds it
     * after input, before the tile probes read it.
     */
    public static int probeX;
    public static int probeY;
    public static boolean flag = false;
    /**
     * Set by checkTile when the hero stands on a type-3 tile while powered.
     */
    static boolean exited;
    /**
     * Current leg of the script path and ticks spent on it; the movers reset pathTicks to 0 at
     * each leg end and wrap pathStep to 0 after the last leg.
     */
    public int pathStep = 0;
    public int pathTicks = 0;
    /**
     * Ticks shown on the current frame; animate advances once it reaches the hold time packed in
     * the frame entry.
     */
    protected int frameTicks;
    protected int frame;
    /**
     * Set when a sequence runs past its last frame; only setAnimation clears it.
     */
    protected boolean finished;
    /**
     * Both the sequence index into sprites.animations and the behaviour state that every switch in
     * this class tests, so changing one changes the other.
     */
    protected int state;
    public Sprite sprites;
    /**
     * Draw box as offsets from x,y. load copies it from the hit box; crawling and crouching halve
     * the hero's drawTop and carriers widen theirs, while the hit box stays as loaded.
     */
    public int drawLeft;
    public int drawRight;
    public int drawTop;
    public int drawBottom;
    /**
     * Hit box offsets from x,y, converted from absolute map coordinates in load and never changed
     * afterwards.
     */
    public int hitLeft;
    public int hitRight;
    public int hitTop;
    public int hitBottom;
    public int x;
    public int y;
    public int velX = 0;
    public int velY = 0;
    /**
     * Extra displacement added by move on top of velocity. Carriers copy their own velocity into
     * the hero's push; most tile probes and checkTile zero it.
     */
    public int pushX = 0;
    public int pushY = 0;
    /**
     * Position at load. The death reset, the chase-or-return logic of updateMoving and the 3-short
     * wrap in advancePath use it.
     */
    public int homeX;
    public int homeY;
    /**
     * Tile index of the current frame: the low 10 bits of the frame entry.
     */
    public int tile;
    /**
     * Whether the hit box meets the 176x220 view at cameraX, cameraY, recomputed by move.
     */
    public boolean onScreen;
    /**
     * Whether the hero's origin lay inside this actor's draw box when updateCarrier last tested
     * it; state 5 also clears it on frames after 0.
     */
    public boolean hitting = false;
    /**
     * False only for platforms loaded in state 22 or 23; animate then holds the last frame instead
     * of looping.
     */
    protected boolean active = true;
    protected boolean flipX;
    protected boolean flipY;
    protected boolean fromSpawn;
    public int kind;
    /**
     * Path data: (x, y) leg pairs followed by a speed as the last short. Stays null when the load
     * record has no trailing shorts.
     */
    public short[] script;
    /**
     * Ticks since the last shot, raised once per hero tick; firing needs it above 10.
     */
    int cooldown;
    /**
     * Set by ladder tiles and the down key. It decides between climbing and jumping or crouching
     * in handleInput, and whether a type-2 tile stops the hero in applyGravity.
     */
    boolean onLadder;
    /**
     * Slot of this actor in actors, used to null itself on removal.
     */
    public int index;

    /**
     * Anchors the camera actor 126 by 200 pixels from the view origin (176 - 50 and 220 - 20) and
     * steps its animation without drawing it; the Graphics argument is not used.
     */
    public static final void followCamera(Graphics g, int viewX, int viewY)
    {
        Actor.camera.x = viewX + 176 - 50;
        Actor.camera.y = viewY + 220 - 20;
        Actor.camera.animate();
    }

    /**
     * Places the camera actor 106 by 105 pixels from the view origin, keeps sequence 11 running
     * (setAnimation does not restart an already playing sequence), draws it and steps its
     * animation.
     */
    public static final void centerCamera(Graphics g, int viewX, int viewY)
    {
        Actor.camera.x = viewX + 106;
        Actor.camera.y = viewY + 105;
        
        Actor.camera.setAnimation(11, false);
        Actor.camera.draw(g, viewX, viewY);
        Actor.camera.animate();
    }

    /**
     * Reads an unsigned 16-bit actor count, then one record per actor: a 16-bit record length,
     * kind, state and flag bytes, one unused byte, x, y and the absolute left, top, right and
     * bottom of the box, 16 bytes in all, followed by script shorts. actors and sortedActors are
     * both sized to the count.
     */
    public static final void load(DataInputStream dis) throws Exception
    {
        Actor.count = dis.readUnsignedShort();
        Actor.actors = new Actor[Actor.count];
        Actor.sortedActors = new Actor[Actor.count];
        int i;

        for (i = 0; i < Actor.count; ++i)
        {
            // The header is 16 bytes, so the rest of the record is script shorts: a record length
            // of 22 gives (22 - 16) / 2 = 3 shorts.
            int scriptLength = (dis.readShort() - 16) / 2;
            int actorKind = dis.readUnsignedByte();
            Actor actor;
            
            (actor = Actor.actors[i] = new Actor()).index = i;
            actor.kind = actorKind;
            actor.state = dis.readUnsignedByte();
            
            // Platforms loaded in state 22 or 23 are marked inactive, so animate holds their last
            // frame rather than looping.
            if ((actor.kind == TYPE_PLATFORM) && ((actor.state == 22) || (actor.state == 23)))
            {
                actor.active = false;
            }
            
            int flags = dis.readUnsignedByte();
            
            // Bit 0 flips horizontally, bit 1 vertically, bit 3 sets fromSpawn; bit 2 is not read.
            actor.flipX = (flags & 1) != 0;
            actor.flipY = (flags & 2) != 0;
            actor.fromSpawn = (flags & 8) != 0;
            
            // The fourth header byte carries nothing used here, but must be consumed to reach x.
            dis.skipBytes(1);
            actor.x = dis.readShort();
            actor.y = dis.readShort();
            actor.homeX = actor.x;
            actor.homeY = actor.y;
            // Box edges are stored as absolute coordinates; subtracting the position makes them
            // offsets that follow the actor as it moves. For x = 100 and a stored left of 92,
            // hitLeft = -8.
            actor.hitLeft = dis.readShort() - actor.x;
            actor.hitTop = dis.readShort() - actor.y;
            actor.hitRight = dis.readShort() - actor.x;
            actor.hitBottom = dis.readShort() - actor.y;
            // The draw box starts equal to the hit box.
            actor.drawLeft = actor.hitLeft;
            actor.drawTop = actor.hitTop;
            actor.drawRight = actor.hitRight;
            actor.drawBottom = actor.hitBottom;

            // With no script shorts, script stays null.
            if (scriptLength != 0)
            {
                actor.script = new short[scriptLength];

                for (int n = 0; n < scriptLength; ++n)
                {
                    actor.script[n] = dis.readShort();
                }
            }

            switch(actorKind)
            {
                // If several hero records exist, the last one read becomes hero and sets the start
                // position.
                case TYPE_HERO:
                    Actor.hero = actor;
                    Actor.startX = Actor.hero.x;
                    Actor.startY = Actor.hero.y;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Starts an animation sequence.
     * @param newSeq the sequence to play
     * @param restart whether to restart the sequence if it is already playing
     */
    public final void setAnimation(int newSeq, boolean restart)
    {
        // If we got the same sequence and don't wanna restart, return.
        if ((!restart) && (state == newSeq))
        {
            return;
        }

        // Because state doubles as the sequence index, starting a sequence also switches the
        // behaviour state.
        state = newSeq;
        frame = 0;
        // Get first frame from new sequence
        tile = sprites.animations[state][0] & 0xFFFF & 1023;

        // Resetting frameTicks and finished lets the first frame last its full hold time and lets
        // callers wait on finished again.
        frameTicks = 0;
        finished = false;
    }

    /**
     * Steps the current sequence by one tick. Each entry of sprites.animations[state] packs a tile
     * index in bits 0 to 9 and a hold time in ticks in bits 10 to 15: an entry of 3077 shows tile
     * 5 (3077 & 1023) for 3 ticks (3077 >> 10). Some kinds and states freeze or pin their frame
     * before the tick count is touched.
     */
    public final void animate()
    {
        // A door in state 9 stays frozen until powered is set.
        if ((kind == TYPE_DOOR) && (state == 9) && (powered == false))
        {
            return;
        }

        switch (kind)
        {
            case TYPE_HERO:
                switch (state)
                {
                    // Hold the last frame while heroStats[0] is zero
                    case 12:
                    case 13:

                        // When the death sequence reaches its last frame and heroStats[0] is
                        // zero, the hero freezes there with finished set. tick only resets the
                        // hero when finished is set and heroStats[0] is nonzero.
                        if ((frame < sprites.animations[state].length - 1) || (ThiefGameCanvas.heroStats[0] != 0))
                        {
                            break;
                        }

                        finished = true;
                        return;
                    default:
                        break;
                }
                break;
            case TYPE_DOOR:
                switch (state)
                {
                    // A door in state 1 never animates here; updateCarrier sets its frame directly
                    // when touched, so that frame stays.
                    case 1:
                        return;
                    case 9:
                        if (powered == false)
                        {
                            return;
                        }

                        // Once a powered door has played sequence 9 through, it is pinned to frame
                        // 6, so that sequence needs at least seven entries.
                        if (finished)
                        {
                            frame = 6;

                            tile = sprites.animations[state][frame] & 0xFFFF & 1023;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // A hold time of 0 or 1 advances on every call, since frameTicks is at least 1 after this
        // increment.
        ++frameTicks;

        // If ticks still acumulating, return
        if (frameTicks < ((sprites.animations[state][frame] & 0xFFFF) >> 10))
        {
            return;
        }

        ++frame;
        // Past the last frame the sequence is finished; hero sequences 10 and 11 fall back to
        // standing sequences 0 and 1, and every other sequence loops or holds.
        if (frame >= sprites.animations[state].length)
        {
            finished = true;

            if (kind == TYPE_HERO)
            {
                if (state == 10)
                {
                    setAnimation(0, false);
                }
                else if (state == 11)
                {
                    setAnimation(1, false);
                }
            }

            // Active actors loop to frame 0; inactive ones step back to the last frame and stay
            // there with finished left true.
            if (active)
            {
                frame = 0;
            }
            else
            {
                frame -= 1;
            }
        }

        tile = sprites.animations[state][frame] & 0xFFFF & 1023;
        frameTicks = 0;
    }

    /**
     * Converts world to screen coordinates by subtracting the view origin; the hero is drawn one
     * pixel lower than its position.
     */
    public final void draw(Graphics g, int viewX, int viewY)
    {
        int x2 = x - viewX;
        int y2 = y - viewY;

        if (kind == TYPE_HERO)
        {
            ++y2;
        }

        sprites.draw(g, x2, y2, flipX, flipY, tile);
    }

    /**
     * Runs one kind's per-tick logic. These methods set velocities, path counters and direct
     * position corrections; velocity itself is added to the position by move.
     */
    public final void update()
    {
        switch (kind)
        {
            case TYPE_COIN:
                collectItems();
                break;
            case TYPE_HERO:
                tick();
                break;
            case TYPE_PLATFORM:
                updateMoving();
                break;
            // TYPE_HAMMER actors have no per-tick logic.
            case TYPE_HAMMER:
                break;
            case TYPE_GHOST:
                updateWalker();
                break;
            case TYPE_DOOR:
                updateCarrier();
                break;
        }
    }

    /**
     * Picks this actor up when its origin lies in the hero's hit box stretched 3 pixels downward.
     * State selects the effect: 0 adds one to heroStats[0], 1 adds one to heroStats[1], 2 sets
     * heroStats[2] to 6; any other state leaves the actor in place. A picked actor removes itself
     * by nulling its slot in actors.
     */
    public final void collectItems()
    {
        boolean collected = false;
        int left = Actor.hero.x + Actor.hero.hitLeft;
        int right = Actor.hero.x + Actor.hero.hitRight;
        int top = Actor.hero.y + Actor.hero.hitTop;
        int bottom = Actor.hero.y + Actor.hero.hitBottom + 3;

        collected = isInside(x, y, left, right, top, bottom);

        if (collected)
        {
            switch (state)
            {
                case 0:
                    ThiefGameCanvas.heroStats[0] += 1;

                    Actor.actors[index] = null;
                    return;
                case 1:
                    ThiefGameCanvas.heroStats[1] += 1;
                    Actor.actors[index] = null;
                    return;
                case 2:
                    // heroStats[2] is set rather than raised, so any count becomes exactly 6.
                    ThiefGameCanvas.heroStats[2] = 6;
                    Actor.actors[index] = null;
                    return;
            }
        }
    }

    /**
     * Moves this actor by its script, then tests one chosen point of it against the hero's box and
     * starts the hero's death sequence on contact. For states 3 to 6 the point follows the motion:
     * the leading edge when moving sideways, the origin when moving down, the top when moving up.
     * A few states spare one frame, and states 20 and 23 onward never kill.
     */
    public final void updateWalker()
    {
        int pointX = 0;
        int pointY = 0;

        // The script length selects the mover: 3 gives moveOneLeg and 5 gives moveTwoLegs.
        // Other odd lengths above 2 give moveLegs, and even lengths never move.
        if (script.length == 3)
        {
            moveOneLeg();
        }
        else if (script.length == 5)
        {
            moveTwoLegs();
        }
        else if (script.length % 2 == 1)
        {
            if (script.length > 2)
            {
                moveLegs();
            }
        }

        // Uses the hero's draw box, so crouching or crawling, which halves drawTop, shrinks the
        // area that can be touched.
        int left = Actor.hero.x + Actor.hero.drawLeft;
        int right = Actor.hero.x + Actor.hero.drawRight;
        int top = Actor.hero.y + Actor.hero.drawTop;
        int bottom = Actor.hero.y + Actor.hero.drawBottom + 3;

        // Pick the point of this actor that is tested against the hero
        switch (state)
        {
            case 0:
            case 1:
            case 2:
                pointX = x;
                pointY = y + drawTop;
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                if (velX > 0)
                {
                    pointX = x + drawRight;
                    pointY = y + drawTop / 2;
                }
                else if (velX < 0)
                {
                    pointX = x + drawLeft;
                    pointY = y + drawTop / 2;
                }
                else if (velY > 0)
                {
                    pointX = x;
                    pointY = y;
                }
                else if (velY < 0)
                {
                    pointX = x;
                    pointY = y + drawTop;
                }
                break;
            case 10:
            case 12:
                pointX = x + drawLeft;
                pointY = y + drawTop / 2;
                break;
            case 11:
            case 13:
                pointX = x + drawRight;
                pointY = y + drawTop / 2;
                break;
            case 15:
            case 16:
                pointX = x;
                pointY = y + drawTop;
                break;
            case 18:
                pointX = x + drawRight;
                pointY = y + drawTop / 2;
                break;
            case 19:
                pointX = x + drawLeft;
                pointY = y + drawTop / 2;
                break;
            case 20:
            case 22:
                pointX = x + drawLeft;
                pointY = y + drawTop / 2;
                break;
            // State 21 also flips the sprite vertically while moving down or still, and unflips it
            // while moving up.
            case 21:
                if (velY < 0)
                {
                    flipY = false;
                    pointX = x + drawLeft;
                    pointY = y + drawTop / 2;
                }
                else
                {
                    flipY = true;
                    pointX = x + drawLeft;
                    pointY = y + drawTop / 2;
                }
                break;
            case 17:
            default:
                pointX = x;
                pointY = y;
                break;
        }

        // If player was touched
        if (isInside(pointX, pointY, left, right, top, bottom))
        {
            // States 20 and 23 onward have no case here, so touching them is harmless.
            switch (state)
            {
                // In states 0 and 1 frame 16 is harmless, in state 2 frame 15, and in states 7 and
                // 8 frame 0; every other frame kills.
                case 0:
                    if (frame != 16)
                    {
                        respawn(false);
                    }
                    break;
                case 1:
                    if (frame != 16)
                    {
                        respawn(false);
                    }
                    break;
                case 2:
                    if (frame != 15)
                    {
                        respawn(false);
                    }
                    break;
                case 4:
                case 5:
                case 6:
                case 9:
                case 3:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    respawn(false);
                    break;
                case 16:
                case 17:
                case 18:
                case 19:
                case 21:
                case 22:
                    respawn(false);
                    break;
                case 7:
                case 8:
                    if (frame != 0)
                    {
                        respawn(false);
                    }
                    break;
            }
        }
    }

    /**
     * Handles actors the hero can ride or trigger. After following its path it returns early when
     * off screen unless still hitting, reshapes its draw box by state and frame, tests the hero's
     * origin against that box, and on contact either carries the hero or, in state 1, sets
     * powered. Any contact also sets inputLocked for the hero's next gravity and input steps.
     */
    public final void updateCarrier()
    {
        int left2;
        int right2;
        int top2;
        int bottom2;

        // A script shorter than two shorts holds no leg pair, so only longer scripts follow a
        // path.
        if (script.length > 1)
        {
            advancePath();
        }

        // The contact test is skipped off screen, except that a hero already marked as hitting
        // keeps being tested.
        if ((onScreen == false) && (hitting == false))
        {
            return;
        }

        switch (state)
        {
            // Extends the box 4 pixels below the hit box.
            case 1:
                drawLeft = hitLeft;
                drawTop = hitTop;
                drawRight = hitRight;
                drawBottom = hitBottom + 4;
                break;
            // State 5 uses the hit box on frame 0 and clears hitting on later frames; frame 1 is
            // also excluded from the contact test below, so the hero is never carried on that
            // frame.
            case 5:
                if (frame == 0)
                {
                    drawLeft = hitLeft;
                    drawTop = hitTop;
                    drawRight = hitRight;
                    drawBottom = hitBottom;
                }
                else
                {
                    hitting = false;
                }
                break;
            // States 10 and 13 never interact.
            case 10:
            case 13:
                return;
            // State 11 widens the box sideways by 0, 8, 16 and 8 pixels on frames 0 to 3; later
            // frames keep the last width set.
            case 11:
                switch (frame)
                {
                    case 0:
                        drawLeft = hitLeft;
                        drawTop = hitTop;
                        drawRight = hitRight;
                        drawBottom = hitBottom;
                        break;
                    case 1:
                        drawLeft = hitLeft - 8;
                        drawTop = hitTop;
                        drawRight = hitRight + 8;
                        drawBottom = hitBottom;
                        break;
                    case 2:
                        drawLeft = hitLeft - 16;
                        drawTop = hitTop;
                        drawRight = hitRight + 16;
                        drawBottom = hitBottom;
                        break;
                    case 3:
                        drawLeft = hitLeft - 8;
                        drawTop = hitTop;
                        drawRight = hitRight + 8;
                        drawBottom = hitBottom;
                        break;
                }
                break;
            // State 12 widens by 0, 8, 16, 24, 32, 24, 16 and 8 pixels on frames 0 to 7, so the
            // area grows and shrinks with the animation.
            case 12:
                switch (frame)
                {
                    case 0:
                        drawLeft = hitLeft;
                        drawTop = hitTop;
                        drawRight = hitRight;
                        drawBottom = hitBottom;
                        break;
                    case 1:
                    case 7:
                        drawLeft = hitLeft - 8;
                        drawTop = hitTop;
                        drawRight = hitRight + 8;
                        drawBottom = hitBottom;
                        break;
                    case 2:
                    case 6:
                        drawLeft = hitLeft - 16;
                        drawTop = hitTop;
                        drawRight = hitRight + 16;
                        drawBottom = hitBottom;
                        break;
                    case 3:
                    case 5:
                        drawLeft = hitLeft - 24;
                        drawTop = hitTop;
                        drawRight = hitRight + 24;
                        drawBottom = hitBottom;
                        break;
                    case 4:
                        drawLeft = hitLeft - 32;
                        drawTop = hitTop;
                        drawRight = hitRight + 32;
                        drawBottom = hitBottom;
                        break;
                }
                break;
            default:
                break;
        }

        left2 = x + drawLeft;
        right2 = x + drawRight;
        top2 = y + drawTop;
        bottom2 = y + drawBottom;

        // While the hero is in state 4 or 5, hitting keeps its previous value and the carry below
        // is skipped.
        if (state == 5 && frame == 1)
        {
            hitting = false;
        }
        else if (Actor.hero.state != 4 && Actor.hero.state != 5)
        {
            hitting = Actor.isInside(Actor.hero.x, Actor.hero.y, left2, right2, top2, bottom2);
        }

        if (hitting && (Actor.hero.state != 4 && Actor.hero.state != 5))
        {
            switch (state)
            {
                // Carry the player
                case 0:
                case 3:
                case 4:
                case 6:
                case 7:
                case 14:
                    // Snaps the hero's origin to the box top and hands over this actor's velocity
                    // as push, so move adds the same displacement to the hero. A hero in falling
                    // state 6 or 7 lands: sequence 0 or 1 and zero velocity.
                    Actor.hero.y = top2;
                    Actor.hero.pushX = velX;
                    Actor.hero.pushY = velY;
                    switch (Actor.hero.state)
                    {
                        case 6:
                            Actor.hero.setAnimation(0, false);
                            Actor.hero.velX = 0;
                            Actor.hero.velY = 0;
                            break;
                        case 7:
                            Actor.hero.setAnimation(1, false);
                            Actor.hero.velX = 0;
                            Actor.hero.velY = 0;
                            break;
                    }
                    break;
                case 1:
                    // A state-1 actor switches the shared powered flag on and shows its frame 1;
                    // animate never steps a door in state 1, so that frame stays.
                    powered = true;

                    frame = 1;

                    tile = sprites.animations[state][frame] & 0xFFFF & 1023;
                    break;
                case 5:
                    Actor.hero.y = top2;
                    Actor.hero.pushX = velX;
                    Actor.hero.pushY = velY;
                    switch (Actor.hero.state)
                    {
                        case 6:
                            Actor.hero.setAnimation(0, false);
                            Actor.hero.velX = 0;
                            Actor.hero.velY = 0;
                            break;
                        case 7:
                            Actor.hero.setAnimation(1, false);
                            Actor.hero.velX = 0;
                            Actor.hero.velY = 0;
                            break;
                    }
                    break;
                case 11:
                case 12:
                    Actor.hero.y = top2;
                    Actor.hero.pushX = velX;
                    Actor.hero.pushY = velY;

                    switch (Actor.hero.state)
                    {
                        case 6:
                            Actor.hero.setAnimation(0, false);
                            Actor.hero.velX = 0;
                            Actor.hero.velY = 0;
                            break;
                        case 7:
                            Actor.hero.setAnimation(1, false);
                            Actor.hero.velX = 0;
                            Actor.hero.velY = 0;
                            break;
                    }

                    break;
                default:
                    break;
            }

            // Set for any contact, including states with no case above.
            Actor.inputLocked = true;
        }
    }

    /**
     * Shuttles along one axis for a 3-short script [dx, dy, speed]: a nonzero dx gives a
     * horizontal leg, otherwise dy gives a vertical one. The leg's velocity is rebuilt from the
     * script each call and pointed by the leg's sign; after |leg| / speed ticks the position jumps
     * back by the distance travelled. For dx = -32 and speed 4, ticks is -8, so velX becomes -4
     * and after 8 ticks x rises by 32.
     */
    public final void moveOneLeg()
    {
        if ((this.script == null) || (this.script.length != 3))
        {
            return;
        }

        if (this.script[0] != 0)
        {
            this.velX = this.script[2];

            int ticks = this.script[0] / this.velX;

            if (ticks < 0)
            {
                this.velX = (-this.velX);
                ticks = -ticks;
            }
            this.pathTicks += 1;

            if (this.pathTicks == ticks)
            {
                this.pathTicks = 0;
                // Undoes the leg's travel, so each cycle restarts from the same spot; a script of
                // [0, 0, speed] never reaches either branch and leaves velocities untouched.
                this.x -= ticks * this.velX;
            }
        }
        else if (this.script[1] != 0)
        {
            this.velY = this.script[2];

            int ticks = this.script[1] / this.velY;

            if (ticks < 0)
            {
                this.velY = (-this.velY);
                ticks = -ticks;
            }

            this.pathTicks += 1;

            if (this.pathTicks != ticks)
            {
                return;
            }

            this.pathTicks = 0;
            this.y -= ticks * this.velY;
        }
    }

    /**
     * Platforms in state 22 and above, which includes fireballs in state 24 and shot actors in
     * sequence 25, count as solid; move skips tile ownership for them.
     */
    public static final boolean isSolid(Actor object)
    {
        boolean result = false;

        if ((object.kind == TYPE_PLATFORM) && (object.state >= 22))
        {
            result = true;
        }

        return result;
    }

    /**
     * True when the local point lies strictly within 64 pixels of the centre on both axes, a
     * square 127 pixels wide; exactly 64 away is outside.
     */
    public final boolean isNear(int localX, int localY, int centerX, int centerY)
    {
        boolean near = false;

        if ((localX < centerX + 64) && (localX > centerX - 64) && (localY < centerY + 64) && (localY > centerY - 64))
        {
            near = true;
        }

        return near;
    }

    /**
     * Aims a velocity at the target with a fixed horizontal speed of 4 and a vertical speed scaled
     * by slope: for dx = 40 and dy = 20, velY = 4 * 20 / 40 = 2. When |dx| is 16 or less the
     * previous vertical magnitude is kept and only its sign is re-aimed. A dy of zero gives a
     * non-positive velY, and a dx of zero gives velX = -4.
     */
    public final void aimAt(int targetX, int targetY, int originX, int originY)
    {
        velX = 4;

        if (Math.abs(targetX - originX) > 16)
        {
            velY = 4 * Math.abs(targetY - originY) / Math.abs(targetX - originX);
        }

        if (targetX - originX > 0)
        {
            velX = 4;
        }
        else
        {
            velX = (-4);
        }

        if (targetY - originY > 0)
        {
            velY = Math.abs(velY);
        }
        else
        {
            velY = (-Math.abs(velY));
        }
    }

    /**
     * Per-tick logic for TYPE_PLATFORM actors: follow the script path, home on the hero when
     * allowed, then, while on screen, kill the hero on contact and get shot by fireballs. A shot
     * actor stops, plays sequence 25 and removes itself from actors once it finishes. The sprite
     * is flipped for negative velX.
     */
    public final void updateMoving()
    {
        if (script.length > 1)
        {
            advancePath();
        }

        // Reads script[0] and script[2], so the script needs at least three shorts. A zero in
        // either enables homing outside states 18 and 19: within 64 pixels of home the actor aims
        // at the hero, otherwise back at home while x differs from homeX. This runs after
        // advancePath, so aimAt overrides the path velocity.
        if (((script[0] == 0) || (script[2] == 0)) && (state != 18) && (state != 19))
        {
            if (isNear(Actor.hero.x, Actor.hero.y, homeX, homeY))
            {
                aimAt(Actor.hero.x, Actor.hero.y, x, y);
            }
            else if (x != homeX)
            {
                aimAt(homeX, homeY, x, y);
            }
        }

        if (onScreen == true)
        {
            switch (state)
            {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 9:
                case 10:
                case 14:
                case 24:
                // Any state not listed below also takes this branch.
                default:
                    int left = x + hitLeft;
                    int right = x + hitRight;
                    int top = y + hitTop;
                    int bottom = y + this.hitBottom;
                    // Hit boxes must overlap with positive area; boxes sharing only an edge do not
                    // count.
                    boolean killPlayer = overlaps(Actor.hero);

                    if (killPlayer)
                    {
                        respawn(false);
                    }

                    Actor fireball;
                    for (int i = 0; i < spawned.size(); i++)
                    {
                        fireball = (Actor) spawned.elementAt(i);

                        // Each fireball is tested at its x and at its y shifted by half the hero's
                        // drawTop, against this box raised 3 pixels at the top.
                        if (isInside(fireball.x, fireball.y + Actor.hero.drawTop / 2, left, right, top - 3, bottom))
                        {
                            // Removing at i and stepping i back keeps the loop from skipping the
                            // element that shifts into slot i; several fireballs can hit in one
                            // tick and each is removed.
                            spawned.removeElementAt(i);
                            i--;

                            velX = 0;
                            velY = 0;

                            // Not restarted if already in sequence 25, so further hits do not
                            // reset the dying animation.
                            setAnimation(25, false);
                        }
                    }
                    break;
                // These only test their own position against the hero's box
                case 18:
                case 19:
                case 22:
                case 23:
                    left = Actor.hero.x + Actor.hero.hitLeft;
                    right = Actor.hero.x + Actor.hero.hitRight;
                    top = Actor.hero.y + Actor.hero.hitTop;
                    bottom = Actor.hero.y + Actor.hero.hitBottom;

                    // These states use only this actor's origin against the hero's hit box and
                    // never react to fireballs.
                    killPlayer = isInside(x, y, left, right, top, bottom);

                    if (killPlayer)
                    {
                        respawn(false);
                    }
                    break;
                case 25:
                    // For an active actor, finished is first set when sequence 25 wraps, so
                    // removal follows one full play.
                    if (finished)
                    {
                        Actor.actors[index] = null;
                    }
                    break;
            }
        }

        // A velX of zero keeps the sprite unflipped.
        if (velX >= 0)
        {
            flipX = false;
        }
        else
        {
            flipX = true;
        }
    }

    /**
     * Walks a 5-short script [a0, b0, a1, b1, speed] as two single-axis legs, alternating forever.
     * The tick count is (a + b) / |speed|, truncated toward zero; a positive count moves +x when a
     * > 0 and +y otherwise, a non-positive one moves -x when a < 0 and -y otherwise. For legs (32,
     * 0) and (-32, 0) at speed 4, the actor moves 8 ticks at velX 4 then 8 at velX -4. The sum
     * equals the leg length only when one of a and b is zero.
     */
    public final void moveTwoLegs()
    {
        if ((this.script == null) || (this.script.length != 5))
        {
            return;
        }

        int rawSpeed = this.script[4];

        int spd = Math.abs(rawSpeed);

        int ticks;

        if ((ticks = (this.script[(this.pathStep * 2)] + this.script[(this.pathStep * 2 + 1)]) / spd) > 0)
        {
            if (this.script[(this.pathStep * 2)] > 0)
            {
                this.velX = spd;
                this.velY = 0;
            }
            else
            {
                this.velY = spd;
                this.velX = 0;
            }
        }
        else
        {
            if (this.script[(this.pathStep * 2)] < 0)
            {
                this.velX = (-spd);
                this.velY = 0;
            }
            else
            {
                this.velY = (-spd);
                this.velX = 0;
            }

            ticks = -ticks;
        }
        this.pathTicks += 1;

        if (this.pathTicks == ticks)
        {
            this.pathTicks = 0;
            this.pathStep += 1;
        }

        // script.length / 2 is 2 here, so pathStep alternates between 0 and 1.
        if (this.pathStep >= this.script.length / 2)
        {
            this.pathStep = 0;
        }
    }

    /**
     * Moves along straight or diagonal legs for updateCarrier and updateMoving; script holds (dx,
     * dy) pairs with the speed as its last short. On a leg with nonzero dx, x runs at |speed| for
     * dx / speed ticks and y at the matching slope: dx = 32, dy = -16, speed 4 gives 8 ticks at
     * velX 4 and velY -2. A vertical leg is timed by y instead; after the last pair the path
     * wraps.
     */
    public final void advancePath()
    {
        int ticksX = 0;
        int speedY = 0;
        int ticksY = 0;
        int speedX;

        if (this.script[(this.pathStep * 2)] != 0)
        {
            speedX = Math.abs(this.script[(this.script.length - 1)]);
            ticksX = this.script[(this.pathStep * 2)] / speedX;

            if (this.script[(this.pathStep * 2 + 1)] != 0)
            {
                // Scaled by slope and truncated, so y can fall short of dy: dx = 32, dy = 12,
                // speed 4 gives speedY 1, and y moves 8 of the 12 pixels.
                speedY = Math.abs(this.script[(this.pathStep * 2 + 1)] * speedX / this.script[(this.pathStep * 2)]);

                // A shallow slope can truncate speedY to 0, which leaves ticksY at 0 and y still.
                if (speedY != 0)
                {
                    ticksY = this.script[(this.pathStep * 2 + 1)] / speedY;
                }
            }
            else
            {
                speedY = 0;
                ticksY = 0;
            }
        }
        else
        {
            speedX = 0;
            ticksX = 0;

            // For a purely vertical leg, the leg length is counted in ticksY. For example, dy = -24
            // at speed 4 gives velY = -4 for 6 ticks.
            if (this.script[(this.pathStep * 2 + 1)] != 0)
            {
                speedY = Math.abs(this.script[(this.script.length - 1)]);
                ticksY = this.script[(this.pathStep * 2 + 1)] / speedY;
            }
        }

        // The tick counts carry the signs of dx and dy, so they set the velocity signs; negative
        // counts are then made positive.
        if (ticksX >= 0)
        {
            this.velX = speedX;
            if (ticksY >= 0)
            {
                this.velY = speedY;
            }
            else
            {
                this.velY = (-speedY);
                ticksY = -ticksY;
            }

        }
        else if (ticksX < 0)
        {
            this.velX = (-speedX);
            if (ticksY >= 0)
            {
                this.velY = speedY;
            }
            else
            {
                this.velY = (-speedY);
                ticksY = -ticksY;
            }
            ticksX = -ticksX;
        }

        this.pathTicks += 1;
        // Whenever ticksX is nonzero it alone ends the leg, so on diagonals the y count is not
        // checked.
        if (ticksX != 0)
        {
            if (ticksX == this.pathTicks)
            {
                this.pathTicks = 0;
                this.pathStep += 1;
            }
        }
        else if (ticksY == this.pathTicks)
        {
            this.pathTicks = 0;
            this.pathStep += 1;
        }

        // A 3-short script has one leg, so it wraps after every leg and the jump to home undoes
        // that leg's travel each cycle.
        if (this.pathStep >= this.script.length / 2)
        {
            this.pathStep = 0;
            if (this.script.length == 3)
            {
                this.y = this.homeY;
                this.x = this.homeX;
            }
        }
    }

    /**
     * The same single-axis leg rule as moveTwoLegs, applied to any number of legs. updateWalker
     * routes only odd lengths of 7 and above here.
     */
    public final void moveLegs()
    {
        int ticks = 0;
        // The speed is the last short, as in advancePath, and leg pairs start at index 0.
        int speed = Math.abs(this.script[(this.script.length - 1)]);

        if ((ticks = (this.script[(this.pathStep * 2)] + this.script[(this.pathStep * 2 + 1)]) / speed) > 0)
        {
            if (this.script[(this.pathStep * 2)] > 0)
            {
                this.velX = speed;
                this.velY = 0;
            }
            else
            {
                this.velY = speed;
                this.velX = 0;
            }
        }
        else
        {
            if (this.script[(this.pathStep * 2)] < 0)
            {
                this.velX = (-speed);
                this.velY = 0;
            }
            else
            {
                this.velX = 0;
                this.velY = (-speed);
            }
            ticks = -ticks;
        }

        this.pathTicks += 1;

        if (this.pathTicks == ticks)
        {
            this.pathTicks = 0;
            this.pathStep += 1;
        }

        // For a 7-short script, length / 2 is 3, so pathStep cycles 0, 1, 2.
        if (this.pathStep >= this.script.length / 2)
        {
            this.pathStep = 0;
        }
    }

    /**
     * Starts the hero's death sequence 12 and clears its velocity and push; either value of
     * isTorch does the same. setAnimation is not restarted, so repeated calls during the sequence
     * keep its progress. tick moves the hero back to start once the sequence has finished and
     * heroStats[0] is nonzero.
     */
    public static final void respawn(boolean isTorch)
    {
        if (!isTorch)
        {
            Actor.hero.setAnimation(12, false);
        }
        else
        {
            Actor.hero.setAnimation(12, false);
        }

        Actor.hero.velX = 0;
        Actor.hero.velY = 0;
        Actor.hero.pushX = 0;
        Actor.hero.pushY = 0;
    }

    /**
     * Held keys count only while inputLocked is clear; fresh presses read through isKeyPressed
     * still work while locked.
     */
    public static final boolean isKeyHeld(int key)
    {
        if (ThiefGameCanvas.isKeyHeld(key) && !Actor.inputLocked)
        {
            return true;
        }

        return false;
    }

    /**
     * Maps keys, tested as bit values, to sequences and velocities according to the current state.
     * In states 0 to 3 a first chain picks one sideways, diagonal-jump or crawl action, and a
     * second chain over keys 1, 16 and 256 runs independently, so both can act in one call. Every
     * call ends by clearing inputLocked.
     */
    public final void handleInput()
    {
        switch (state)
        {
            case 0:
            case 2:
                // Walking on ground
                if ((ThiefGameCanvas.isKeyPressed(64)) || (isKeyHeld(64)))
                {
                    setAnimation(3, false);
                    this.velX = (-4);
                }
                else if ((ThiefGameCanvas.isKeyPressed(4)) || (isKeyHeld(4)))
                {
                    setAnimation(2, false);
                    this.velX = 4;
                }
                else if (ThiefGameCanvas.isKeyPressed(128) || isKeyHeld(128))
                {
                    // Jumping left
                    if (velY == 0)
                    {
                        // Diagonal jumps only start with no vertical speed, so a hero already
                        // rising or falling cannot jump again.
                        setAnimation(4, false);
                        this.velX = (-4);
                        this.velY = (-14);
                    }
                }
                else if ((ThiefGameCanvas.isKeyPressed(2)) || (isKeyHeld(2)))
                {
                    // Jumping right
                    if (velY == 0)
                    {
                        setAnimation(5, false);
                        this.velX = 4;
                        this.velY = (-14);
                    }
                }
                else if ((ThiefGameCanvas.isKeyPressed(32)) || (isKeyHeld(32)))
                {
                    if (onLadder == false)
                    {
                        // Crawling halves the height above the origin kept in drawTop and moves at
                        // half walking speed; idle restores drawTop from hitTop.
                        setAnimation(15, false);
                        drawTop = (hitTop / 2);
                        this.velX = (-2);
                    }
                }
                else if ((ThiefGameCanvas.isKeyPressed(8)) || (isKeyHeld(8)))
                {
                    if (onLadder == false)
                    {
                        setAnimation(16, false);
                        drawTop = (hitTop / 2);
                        this.velX = 2;
                    }
                }

                // Checked independently of the chain above.
                if ((ThiefGameCanvas.isKeyPressed(1)) || isKeyHeld(1))
                {
                    if (onLadder)
                    {
                        // Climbing up
                        setAnimation(8, false);
                        this.velY = (-4);
                    }
                    else
                    {
                        if (this.velY == 0)
                        {
                            // Jump
                            setAnimation(4, false);

                            this.velY = (-14);
                        }
                        Actor.hero.pushX = 0;
                        Actor.hero.pushY = 0;
                    }
                }
                else if ((ThiefGameCanvas.isKeyPressed(16)) || (isKeyHeld(16)))
                {
                    // Probes 4 pixels below the origin; a type-2 tile there attaches the hero to
                    // it and moves it 4 pixels down onto it.
                    int tileType = ThiefGameCanvas.getTileType(this.x, this.y + 4);
                    if (tileType == 2)
                    {
                        if (this.onLadder == false)
                        {
                            this.onLadder = true;
                            this.y += 4;
                        }
                    }

                    if (this.onLadder)
                    {
                        setAnimation(8, false);
                        this.velY = 4;
                    }
                    else
                    {
                        // Off a ladder, down crouches: sequence 17 with a halved drawTop and no
                        // change of velocity.
                        setAnimation(17, false);
                        this.drawTop = (this.hitTop / 2);
                    }
                }
                else if (ThiefGameCanvas.isKeyPressed(256))
                {
                    // Pressing fire stops walking even when no shot is fired.
                    this.velX = 0;
                    // Firing needs more than 10 ticks since the last shot and a positive
                    // heroStats[2], and it consumes one.
                    if ((this.cooldown > 10) && (ThiefGameCanvas.heroStats[2] > 0))
                    {
                        this.cooldown = 0;
                        ThiefGameCanvas.heroStats[2]--;
                        setAnimation(10, false);

                        Actor fireball;

                        (fireball = new Actor()).index = spawned.size();
                        // The fireball's index is its position in spawned, not in actors. As a
                        // platform-kind actor in state 24 it counts as solid, so move does not
                        // touch tile ownership for it.
                        fireball.kind = TYPE_PLATFORM;
                        fireball.fromSpawn = true;
                        fireball.state = 24;
                        fireball.x = Actor.hero.x;
                        fireball.y = (Actor.hero.y + Actor.hero.drawTop / 2 - 2);

                        fireball.velX = 10;
                        fireball.sprites = Sprite.sprites[fireball.kind];
                        // restart must be true: state already equals 24, so a non-restart call
                        // would return before setting frame and tile.
                        fireball.setAnimation(fireball.state, true);
                        fireball.script = new short[0];
                        spawned.addElement(fireball);
                    }
                }
                break;
            // The same keys as the branch above with the other sequence family where it differs:
            // climbing uses 9, crouching 18, jumping off the ground 5, and shots use sequence 11
            // and fly at velX -10.
            case 1:
            case 3:
                // Walking on ground
                if ((ThiefGameCanvas.isKeyPressed(64)) || (isKeyHeld(64)))
                {
                    setAnimation(3, false);
                    this.velX = (-4);
                }
                else if ((ThiefGameCanvas.isKeyPressed(4)) || (isKeyHeld(4)))
                {
                    setAnimation(2, false);
                    this.velX = 4;
                }
                else if (ThiefGameCanvas.isKeyPressed(128) || isKeyHeld(128))
                {
                    // Jumping left
                    if (velY == 0)
                    {
                        setAnimation(4, false);
                        this.velX = (-4);
                        this.velY = (-14);
                    }
                }
                else if ((ThiefGameCanvas.isKeyPressed(2)) || (isKeyHeld(2)))
                {
                    // Jumping right
                    if (velY == 0)
                    {
                        setAnimation(5, false);
                        this.velX = 4;
                        this.velY = (-14);
                    }
                }
                else if ((ThiefGameCanvas.isKeyPressed(32)) || (isKeyHeld(32)))
                {
                    if (onLadder == false)
                    {
                        setAnimation(15, false);
                        drawTop = (hitTop / 2);
                        this.velX = (-2);
                    }
                }
                else if ((ThiefGameCanvas.isKeyPressed(8)) || (isKeyHeld(8)))
                {
                    if (onLadder == false)
                    {
                        setAnimation(16, false);
                        drawTop = (hitTop / 2);
                        this.velX = 2;
                    }
                }

                // Climbing
                if ((ThiefGameCanvas.isKeyPressed(1)) || isKeyHeld(1))
                {
                    if (onLadder)
                    {
                        // Climbing up
                        setAnimation(9, false);
                        this.velY = (-4);
                    }
                    else
                    {
                        if (this.velY == 0)
                        {
                            // Jump
                            setAnimation(5, false);

                            this.velY = (-14);
                        }
                        Actor.hero.pushX = 0;
                        Actor.hero.pushY = 0;
                    }
                }
                else if ((ThiefGameCanvas.isKeyPressed(16)) || (isKeyHeld(16)))
                {
                    int tileType = ThiefGameCanvas.getTileType(this.x, this.y + 4);
                    if (tileType == 2)
                    {
                        if (this.onLadder == false)
                        {
                            this.onLadder = true;
                            this.y += 4;
                        }
                    }

                    if (this.onLadder)
                    {
                        setAnimation(9, false);
                        this.velY = 4;
                    }
                    else
                    {
                        setAnimation(18, false);
                        this.drawTop = (this.hitTop / 2);
                    }
                }
                else if (ThiefGameCanvas.isKeyPressed(256))
                {
                    this.velX = 0;
                    if ((this.cooldown > 10) && (ThiefGameCanvas.heroStats[2] > 0))
                    {
                        this.cooldown = 0;

                        ThiefGameCanvas.heroStats[2]--;

                        setAnimation(11, false);

                        Actor fireball;
                        (fireball = new Actor()).kind = TYPE_PLATFORM;
                        fireball.state = 24;

                        fireball.x = Actor.hero.x;
                        fireball.y = (Actor.hero.y + Actor.hero.drawTop / 2 - 2);
                        fireball.velX = (-10);
                        fireball.fromSpawn = true;

                        fireball.sprites = Sprite.sprites[fireball.kind];
                        fireball.setAnimation(fireball.state, true);

                        fireball.script = new short[0];

                        spawned.addElement(fireball);
                    }
                }

                break;
            // In the air, sideways keys only steer: velX becomes plus or minus 4 and the sequence
            // restarts, with vertical speed left to gravity.
            case 4:
            case 5:
                if ((ThiefGameCanvas.isKeyPressed(64))
                        || (isKeyHeld(64))
                        || ((ThiefGameCanvas.isKeyPressed(128))) || (isKeyHeld(128)))
                {
                    setAnimation(5, true);
                    this.velX = (-4);
                }
                else if ((ThiefGameCanvas.isKeyPressed(4))
                        || (isKeyHeld(4))
                        || (ThiefGameCanvas.isKeyPressed(2)) || (isKeyHeld(2)))
                {
                    setAnimation(4, true);
                    this.velX = 4;
                }
                break;
            // Falling states 6 and 7 steer the same way, switching between sequences 7 and 6.
            case 6:
            case 7:
                if ((ThiefGameCanvas.isKeyPressed(64))
                        || (isKeyHeld(64))
                        || ((ThiefGameCanvas.isKeyPressed(128))) || (isKeyHeld(128)))
                {
                    setAnimation(7, true);
                    this.velX = (-4);
                }
                else if ((ThiefGameCanvas.isKeyPressed(4))
                        || (isKeyHeld(4))
                        || (ThiefGameCanvas.isKeyPressed(2)) || (isKeyHeld(2)))
                {
                    setAnimation(6, true);
                    this.velX = 4;
                }
                break;
            // While shot sequence 10 plays, only up and down are read; down off a ladder switches
            // to sequence 15 without halving drawTop.
            case 10:
                if ((ThiefGameCanvas.isKeyPressed(1)) || isKeyHeld(1))
                {
                    if (onLadder)
                    {
                        // Climbing up
                        setAnimation(8, false);
                        this.velY = (-4);
                    }
                    else
                    {
                        // Jump
                        setAnimation(4, false);

                        this.velY = (-14);
                        Actor.hero.pushX = 0;
                        Actor.hero.pushY = 0;
                    }
                }
                else if ((ThiefGameCanvas.isKeyPressed(16)) || (isKeyHeld(16)))
                {
                    if (this.onLadder)
                    {
                        setAnimation(8, false);
                        this.velY = 4;
                    }
                    else
                    {
                        setAnimation(15, false);
                    }
                }
                break;
            // In crawl and crouch states the walk and crawl keys keep crawling at plus or minus 2
            // with drawTop halved.
            case 15:
            case 16:
            case 17:
                if ((ThiefGameCanvas.isKeyPressed(64))
                        || (isKeyHeld(64))
                        || ((ThiefGameCanvas.isKeyPressed(32))) || (isKeyHeld(32)))
                {
                    setAnimation(16, false);
                    drawTop = (hitTop / 2);
                    this.velX = (-2);
                }
                else if ((ThiefGameCanvas.isKeyPressed(4))
                        || (isKeyHeld(4))
                        || (ThiefGameCanvas.isKeyPressed(8))
                        || (isKeyHeld(8)))
                {
                    setAnimation(15, false);
                    drawTop = (hitTop / 2);
                    this.velX = 2;
                }
                break;
            // State 18 steers the same way as states 15 to 17.
            case 18:
                if ((ThiefGameCanvas.isKeyPressed(64))
                        || (isKeyHeld(64))
                        || ((ThiefGameCanvas.isKeyPressed(32))) || (isKeyHeld(32)))
                {
                    setAnimation(16, false);
                    drawTop = (hitTop / 2);
                    this.velX = (-2);
                }
                else if ((ThiefGameCanvas.isKeyPressed(4))
                        || (isKeyHeld(4))
                        || (ThiefGameCanvas.isKeyPressed(8))
                        || (isKeyHeld(8)))
                {
                    setAnimation(15, false);
                    drawTop = (hitTop / 2);
                    this.velX = 2;
                }
                break;
        }

        inputLocked = false;
    }

    /**
     * Returns the hero to rest. Walking, shooting and climbing go back to standing sequence 0 or 1
     * and stop; airborne states 4 to 7 only lose horizontal speed; dying states stop all motion
     * without changing sequence; crawling and crouching stand up and restore drawTop from hitTop.
     * Standing is restarted, so it begins from frame 0.
     */
    public final void idle()
    {
        switch (this.state)
        {
            case 2:
            case 10:
                setAnimation(0, true);
                this.velX = 0;
                break;
            case 3:
            case 11:
                setAnimation(1, true);
                this.velX = 0;
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                this.velX = 0;
                break;
            case 8:
                this.velY = 0;
                this.velX = 0;
                setAnimation(0, true);
                break;
            case 9:
                this.velY = 0;
                this.velX = 0;
                setAnimation(1, true);
                break;
            case 12:
            case 13:
                this.velY = 0;
                this.velX = 0;
                break;
            case 15:
            case 17:
                setAnimation(0, true);
                this.drawTop = this.hitTop;
                this.velX = 0;
                break;
            case 16:
            case 18:
                setAnimation(1, true);
                this.drawTop = this.hitTop;
                this.velX = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Hero's per-tick driver, where order matters. The feet-ahead probe runs on the pre-gravity
     * position, applyGravity then lands or drops the hero and clears inputLocked, and the death
     * states return before any input. Otherwise checkTile decides whether input, idling and the
     * seven probes run, and the probes use a probe point rebuilt from the velocity input just set.
     */
    public final void tick()
    {
        this.cooldown += 1;

        // Projects the position two ticks of velocity ahead plus the carrier push. checkFeetAhead
        // then tests it at the current height before gravity runs.
        probeX = (this.x + this.velX * 2 + this.pushX);

        checkFeetAhead();

        applyGravity();
        switch (this.state)
        {
            // While dying, the hero gets no input and no tile checks. The reset waits until the
            // sequence has finished and heroStats[0] is nonzero.
            case 12:
            case 13:
                if ((this.finished == true) && (ThiefGameCanvas.heroStats[0] != 0))
                {
                    // Each reset takes one from heroStats[0] and raises heroStats[2] to at
                    // least 1.
                    ThiefGameCanvas.heroStats[0]--;
                    if (ThiefGameCanvas.heroStats[2] < 1)
                    {
                        ThiefGameCanvas.heroStats[2] = 1;
                    }
                    this.x = startX;
                    this.y = startY;

                    probeX = this.x;
                    probeY = this.y;

                    this.velX = 0;
                    this.velY = 0;
                    Actor actor;
                    // The hero is itself in actors, so this loop also returns it to homeX/homeY,
                    // the same values load gave startX/startY. Null slots of collected or removed
                    // actors stay null.
                    for (int i = 0; i < Actor.actors.length; i++)
                    {
                        if (Actor.actors[i] == null)
                        {
                            continue;
                        }
                        (actor = Actor.actors[i]).x = actor.homeX;
                        actor.y = actor.homeY;
                        actor.pathTicks = 0;
                        actor.pathStep = 0;
                        actor.velX = 0;
                        actor.velY = 0;
                    }
                    // Leaving sequence 12 ends the death handling; the restart also resets frame
                    // and finished.
                    setAnimation(0, true);
                    Actor.inputLocked = false;
                }
                return;
        }

        // checkTile returns false only on a type-0 tile, or a type-3 tile while powered; then
        // input, idling and probes are skipped this tick.
        if ((Actor.inputLocked == true) || (checkTile()))
        {
            if (ThiefGameCanvas.isAnyKeyDown())
            {
                // Level 6 ignores keys entirely, though idling still happens when no key is down.
                if (ThiefGameCanvas.level != 6)
                {
                    handleInput();
                }
            }
            else if (this.state == 10)
            {
                // In shot sequence 10 the hero is idled only once the sequence has finished, so
                // the shot animation plays out.
                if (this.finished == true)
                {
                    idle();
                }

            }
            else
            {
                idle();
            }

            // Rebuilt after input so the probes see this tick's chosen velocity.
            probeX = (this.x + this.velX * 2 + this.pushX);
            probeY = (this.y + this.velY * 2 + this.pushY);

            // The probe point is not recomputed between these calls, so a velocity zeroed by one
            // probe does not move the point tested by the next.
            checkTileAtProbe();
            checkMiddleAtProbe();
            checkHeadAhead();
            checkMiddleAtProbeHeight();
            checkFeetAhead();
            checkHeadroom();
            checkFeetAtProbeHeight();
        }
    }

    /**
     * Applies gravity and landing against the tile holding the hero's origin. Rising or falling
     * picks sequence 4/6 or 5/7; unsupported tiles add 2 to velY and may shift the test one row; a
     * solid tile, or a type-2 tile while falling, snaps the hero to the bottom pixel row of its
     * tile and stands it. Then x and y are clamped to the map and inputLocked is cleared.
     */
    public final void applyGravity()
    {
        // Row-major map index: with tileWidth 16, tileHeight 16 and mapWidth 40, a hero at (50,
        // 37) has index 2 * 40 + 3 = 83.
        int mapIndex = this.y / ThiefGameCanvas.tileHeight * ThiefGameCanvas.mapWidth + this.x / ThiefGameCanvas.tileWidth;

        // Walking state 2 or 3 with vertical speed turns into the jump or fall sequence of the
        // same family.
        if ((this.state == 4) || (this.state == 6) || (this.state == 2))
        {
            if (this.velY < 0)
            {
                setAnimation(4, true);
            }
            else if (this.velY > 0)
            {
                setAnimation(6, true);
            }

        }
        else if ((this.state == 5) || (this.state == 7) || (this.state == 3))
        {
            if (this.velY < 0)
            {
                setAnimation(5, true);
            }
            else if (this.velY > 0)
            {
                setAnimation(7, true);
            }
        }

        if (!Actor.inputLocked)
        {
            // Tile types -1, 5 and 3 give no support. While locked by a carrier this whole step is
            // skipped, so the carrier holds the hero up.
            if ((ThiefGameCanvas.tileTypes[mapIndex] == -1)
                    || (ThiefGameCanvas.tileTypes[mapIndex] == 5)
                    || (ThiefGameCanvas.tileTypes[mapIndex] == 3))
            {
                // Gravity adds 2 per tick until velY reaches 16: from a jump at -14 it runs -12,
                // -10 and so on up to 16, where it stops.
                if ((this.velY < 16) && (this.velY > -16))
                {
                    this.velY += 2;
                }

                // If this tick's fall would cross the tile's lower edge, the test moves to the row
                // below: with tileHeight 16, a y offset of 10 and velY 8, depth 18 reaches the
                // next row.
                int offset = this.y % ThiefGameCanvas.tileHeight;
                int depth = offset + this.velY;

                if (depth != 0)
                {
                    if (depth >= ThiefGameCanvas.tileHeight)
                    {
                        mapIndex += ThiefGameCanvas.mapWidth;
                    }
                    else if (-depth >= ThiefGameCanvas.tileHeight)
                    {
                        mapIndex -= ThiefGameCanvas.mapWidth;
                    }
                }

                // A standing hero over an unsupported tile starts the fall sequence of the same
                // family.
                if (this.state == 0)
                {
                    setAnimation(6, false);
                }
                else if (this.state == 1)
                {
                    setAnimation(7, false);
                }
                
            }
            
            // Type 1 always supports; type 2 only catches a hero in falling state 6 or 7.
            if ((ThiefGameCanvas.tileTypes[mapIndex] == 1)
                    || ((ThiefGameCanvas.tileTypes[mapIndex] == 2)
                    && ((this.state == 7) || (this.state == 6))))
            {
                // Snaps to the last pixel row of the current tile row: with tileHeight 16 and y =
                // 37, y += 16 - 5 - 1 gives 47.
                this.y += ThiefGameCanvas.tileHeight - this.y % ThiefGameCanvas.tileHeight - 1;

                this.velY = 0;
                this.velX = 0;

                if ((this.state == 7) || (this.state == 5))
                {
                    setAnimation(1, true);
                    
                }
                else if ((this.state == 6) || (this.state == 4))
                {
                    setAnimation(0, true);
                }
                
            }
        }

        // Outside the lock test, so a type-2 tile stops a hero that is not on the ladder even
        // while locked.
        if ((ThiefGameCanvas.tileTypes[mapIndex] == 2) && (this.onLadder == false))
        {
            this.velY = 0;
            this.velX = 0;
            if ((this.state == 7) || (this.state == 5))
            {
                setAnimation(1, true);
            }
            else if ((this.state == 6) || (this.state == 4))
            {
                setAnimation(0, true);
            }
        }

        // Keeps x between 8 and 16 pixels short of the map's right edge.
        if (this.x < 8)
        {
            this.x = 8;
        }
        else if (this.x > ThiefGameCanvas.mapWidth * ThiefGameCanvas.tileWidth - 16)
        {
            this.x = (ThiefGameCanvas.mapWidth * ThiefGameCanvas.tileWidth - 16);
        }
        
        // At the map top the box top is held at y = 1 and an upward sequence turns into the
        // falling one.
        if (this.y + this.drawTop < 1)
        {
            this.y = (1 - this.drawTop);
            
            if (this.state == 4)
            {
                setAnimation(6, false);
            }
            else if (this.state == 5)
            {
                setAnimation(7, false);
            }
            this.velY = 0;
        }
        else if (this.y > ThiefGameCanvas.mapHeight * ThiefGameCanvas.tileHeight - 16)
        {
            this.y = (ThiefGameCanvas.mapHeight * ThiefGameCanvas.tileHeight - 16);

            if (this.state == 4)
            {
                setAnimation(6, false);
            }
            else if (this.state == 5)
            {
                setAnimation(7, false);
            }
            this.velY = 0;
        }

        // Cleared here as well as in handleInput, so a lock set by a carrier lasts at most until
        // the hero's next gravity step.
        Actor.inputLocked = false;
    }

    /**
     * Reacts to the tile at the hero's origin, or at its box top while in state 4 or 5, and
     * returns whether input and probes should run. Type 0 starts the death sequence and returns
     * false; type 4 starts it too but returns true; type 2 attaches to a ladder; type 3 sets
     * exited only once powered; types 1 and 5 detach from the ladder. Push is cleared on types 0,
     * 1, 2, 4 and 5, and on type 3 only when powered.
     */
    public final boolean checkTile()
    {
        int tileType;
        boolean checkTiles = true;
        
        if ((this.state == 4) || (this.state == 5))
        {
            tileType = ThiefGameCanvas.getTileType(this.x, this.y + this.drawTop);
        }
        else
        {
            tileType = ThiefGameCanvas.getTileType(this.x, this.y);
        }

        if (tileType == 0)
        {
            respawn(false);
            checkTiles = false;
            this.velX = 0;
            this.velY = 0;
            this.pushX = 0;
            this.pushY = 0;
            this.onLadder = false;

        }
        else if (tileType == 2)
        {
            // Ladder handling only applies when not in states 4 and 5
            if ((this.state != 4) && (this.state != 5))
            {
                // Given the outer test, only falling states 6 and 7 reach this stop.
                if ((this.state == 4) || (this.state == 5) || (this.state == 6) || (this.state == 7))
                {
                    this.velX = 0;
                    this.velY = 0;
                    setAnimation(0, false);
                }

                checkTiles = true;

                this.onLadder = true;
            }
            this.pushX = 0;
            this.pushY = 0;
        }
        else if (tileType == 3)
        {
            if (Actor.powered)
            {
                Actor.exited = true;
                checkTiles = false;
                this.onLadder = false;
                this.velX = 0;
                this.velY = 0;
                this.pushX = 0;
                this.pushY = 0;
            }
        }
        else if (tileType == 4)
        {
            respawn(true);
            checkTiles = true;
            this.pushX = 0;
            this.pushY = 0;

        }
        else if (tileType == 1)
        {
            checkTiles = true;
            this.onLadder = false;
            this.pushX = 0;
            this.pushY = 0;
        }
        else if (tileType == 5)
        {
            this.onLadder = false;
            this.pushX = 0;
            this.pushY = 0;
        }

        return checkTiles;
    }

    /**
     * Checks the tile at the full lookahead point. Type 1 stops horizontal motion; types 1, 0, -1
     * and 4 each drop any carrier push, so push survives only over other types.
     */
    public final void checkTileAtProbe()
    {
        int tileType;
        
        if ((tileType = ThiefGameCanvas.getTileType(probeX, probeY)) == 1)
        {
            this.velX = 0;
            this.pushX = 0;
            this.pushY = 0;
            return;
          
        }
        else if (tileType == 0)
        {
            this.pushX = 0;
            this.pushY = 0;
            return;
        
        }
        else if (tileType == -1)
        {
            this.pushX = 0;
            this.pushY = 0;
            return;
           
        }

        if (tileType == 4)
        {
            this.pushX = 0;
            this.pushY = 0;
        }
    }

    /**
     * The same checks as checkTileAtProbe, but at the lookahead x and the hero's current y, so a
     * wall at foot level stops sideways motion whatever the vertical velocity. It reads hero's y
     * rather than this actor's.
     */
    public final void checkFeetAhead()
    {
        int tileType;
        
        if ((tileType = ThiefGameCanvas.getTileType(probeX, hero.y)) == 1)
        {
            this.velX = 0;
            this.pushX = 0;
            this.pushY = 0;
            return;
            
        }
        else if (tileType == 0)
        {
            this.pushX = 0;
            this.pushY = 0;
            return;
           
        }
        else if (tileType == -1)
        {
            this.pushX = 0;
            this.pushY = 0;
            return;
          
        }

        if (tileType == 4)
        {
            this.pushX = 0;
            this.pushY = 0;
        }
    }

    /**
     * Checks the current x at the lookahead y. A solid tile there idles the hero and detaches it
     * from a ladder; types 0, -1 and 4 also detach, and all four drop push.
     */
    public final void checkFeetAtProbeHeight()
    {
        int tileType;
        
        if ((tileType = ThiefGameCanvas.getTileType(hero.x, probeY)) == 1)
        {
            idle();
            this.onLadder = false;
            this.pushX = 0;
            this.pushY = 0;
            return;
           
        }
        else if (tileType == 0)
        {
            this.onLadder = false;
            this.pushX = 0;
            this.pushY = 0;
            return;
         
        }
        else if (tileType == -1)
        {
            this.onLadder = false;
            this.pushX = 0;
            this.pushY = 0;
            return;
            
        }

        if (tileType == 4)
        {
            this.onLadder = false;
            this.pushX = 0;
            this.pushY = 0;
        }
    }

    /**
     * Checks the lookahead x at head height, y + drawTop. The chained != test holds for every
     * state, so a solid tile always stops horizontal motion and drops push.
     */
    public final void checkHeadAhead()
    {
        int tileType;
        
        tileType = ThiefGameCanvas.getTileType(probeX, hero.y + this.drawTop);
        
        if (tileType == 1)
        {
            if ((this.state != 4) || (this.state != 5) || (this.state != 6) || (this.state != 7))
            {
                this.velX = 0;
            }
            this.pushX = 0;
            this.pushY = 0;
            return;
        }
    }

    /**
     * Checks mid-body at the full lookahead point. Only rising states 4 and 5 are stopped by a
     * solid tile or killed by a type-0 tile there, but a solid tile drops push in any state.
     */
    public final void checkMiddleAtProbe()
    {
        int tileType;
        
        if ((tileType = ThiefGameCanvas.getTileType(probeX, probeY + this.drawTop / 2)) == 1)
        {
            if ((this.state == 4) || (this.state == 5))
            {
                this.velX = 0;
            }
            this.pushX = 0;
            this.pushY = 0;
            return;
        }
        else if (tileType == 0)
        {
            if ((this.state == 4) || (this.state == 5))
            {
                respawn(false);
                this.velX = 0;
                this.velY = 0;
                this.pushX = 0;
                this.pushY = 0;
            }
        }
    }

    /**
     * The same mid-body test at the current x. A rising hero meeting a solid tile gets velY from
     * the point's offset within its tile: with tileHeight 16 and the point at y 37, velY = 5 - 16
     * + 2 = -9.
     */
    public final void checkMiddleAtProbeHeight()
    {
        int tileType;
        
        if ((tileType = ThiefGameCanvas.getTileType(hero.x, probeY + this.drawTop / 2)) == 1)
        {
            if ((this.state == 4) || (this.state == 5))
            {
                this.velY = (probeY + this.drawTop / 2) % ThiefGameCanvas.tileHeight - ThiefGameCanvas.tileHeight + 2;
            }
            this.pushX = 0;
            this.pushY = 0;
            
        }
        else if (tileType == 0)
        {
            if ((this.state == 4) || (this.state == 5))
            {
                respawn(false);
                this.velX = 0;
                this.velY = 0;
                this.pushX = 0;
                this.pushY = 0;
            }
        }
    }

    /**
     * Checks the tile at the hero's current head. A solid tile forces a standing hero (state 0 or
     * 1) into sequence 15 or 16 without changing drawTop and drops push; a type-0 tile stops all
     * motion.
     */
    public final void checkHeadroom()
    {
        int tileType;
        
        if ((tileType = ThiefGameCanvas.getTileType(hero.x, hero.y + this.drawTop)) == 1)
        {
            switch (this.state)
            {
                case 0:
                    setAnimation(15, false);
                    break;
                case 1:
                    setAnimation(16, false);
                    break;
            }
            this.pushX = 0;
            this.pushY = 0;
            return;
        }
        
        else if (tileType == 0)
        {
            this.velX = 0;
            this.velY = 0;
            this.pushX = 0;
            this.pushY = 0;
        }
    }

    /**
     * Hit-box test of this actor against other, passing other's box first; the test is strict, so
     * boxes sharing only an edge do not overlap.
     */
    public final boolean overlaps(Actor other)
    {
        int left = x + hitLeft;
        int right = x + hitRight;
        int top = y + hitTop;
        int bottom = y + hitBottom;

        int left2 = other.x + other.hitLeft;
        int right2 = other.x + other.hitRight;
        int top2 = other.y + other.hitTop;
        int bottom2 = other.y + other.hitBottom;

        return overlapsBox(left2, top2, right2, bottom2, left, top, right, bottom);
    }

    /**
     * Inclusive on all four edges. Argument order is x, y, left, right, top, bottom, unlike the
     * left, top, right, bottom order of overlapsBox.
     */
    public static final boolean isInside(int x, int y, int left, int right, int top, int bottom)
    {
        if ((x >= left) && (x <= right) && (y >= top) && (y <= bottom))
        {
            return true;
        }

        return false;
    }

    /**
     * True when two boxes overlap with positive area: for boxes spanning x 0 to 10 and 10 to 20,
     * left2 < right1 fails (10 < 10), so they do not overlap.
     */
    public static final boolean overlapsBox(int left1, int top1, int right1, int bottom1, int left2,
            int top2, int right2, int bottom2)
    {
        if ((left2 < right1) && (right2 > left1) && (top2 < bottom1) && (bottom2 > top1))
        {
            return true;
        }

        return false;
    }

    /**
     * Adds velocity and push to the position, then recomputes onScreen against the 176x220 view at
     * cameraX, cameraY with inclusive edges. Non-solid platforms call clearTileOwner before the
     * move and markTileOwner after it, so both calls see the matching position.
     */
    public final void move()
    {
        if ((this.kind == TYPE_PLATFORM) && (!isSolid(this)))
        {
            ThiefGameCanvas.clearTileOwner(this);
        }

        this.x += this.velX + this.pushX;
        this.y += this.velY + this.pushY;

        int boxRight = (x + hitRight);

        onScreen = (boxRight >= ThiefGameCanvas.cameraX) && (x + this.hitLeft <= ThiefGameCanvas.cameraX + 176) && (y + this.hitBottom >= ThiefGameCanvas.cameraY) && (y + this.hitTop <= ThiefGameCanvas.cameraY + 220);

        if ((this.kind == TYPE_PLATFORM) && (!isSolid(this)))
        {
            ThiefGameCanvas.markTileOwner(this);
        }
    }
}
