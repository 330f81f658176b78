	// ==== piece 08 (GameState.8.java) ====
	/**
	 * Main game state: level loading and unloading, the walk cursor, the pause
	 * menu and the scrolling text screens.
	 */

    public int[][]     collisionMap;
    public boolean     cutsceneActive = false;
    private int[][][]  menuLayouts;
    private int[]      tempBuffer;
    public int         markerX;
    public int         markerY;
    public int         markerWidth;
    public int         markerHeight;
    public boolean     shakeActive;
    public int         eventTimer;
    public int         eventX;
    public int         eventY;
    public int         eventValue;
    public boolean     blinkState;
    public Sprite      focusSprite;
    public int         anchorX;
    public int         anchorY;
    public int         anchorWidth;
    public int         anchorHeight;
    public int         selectedType;
    public int         goalCount;
    public int         goalProgress;
    public int         goalTarget;
    private int[]      goalIds;
    public boolean     hudVisible = true;
    public int         messageIndex;
    public int         shakeOffsetX = 0;
    public int         shakeOffsetY = 0;
    public int         fadeStart;
    public int         fadeEnd;
    public int         fadeTime;
    public int         fadeStep = 0;

    public static final int[] defaultOffsets =
        {
            741455, -370727, 741455, 370727, 2896, 2896, -5792, 5792
        };

    public Sprite    pendingTarget;
    public int[]     cursorPos = new int[ 3 ];
    public int       cursorSpeed;
    public Sprite    hoverSprite = null;
    public short     cursorIcon;
    public boolean   cursorSnapped;
    public int       cursorIconTimer;
    public int       lastDirection = 0;
    public int[][]   pathPoints = (int[][]) null;
    public int       pathLength = -1;
    public int[]     scrollLimits = new int[ 4 ];
    public int[]     scaleFrames;
    public int       loadDepth;
    public boolean   showingPauseText;
    public Vector    activeList;
    public int       firstLine;
    public int       visibleLines;
    public int       textAction;
    public int       textNextState;
    public int       textReturnState;

    public static short[][][] frameTables;

    public int        levelState;
    public static int lastEventCode;
    public int        stepCounter = 0;
    public int        stepTarget;
    public static int sessionCount = 0;

    public static String moreGamesUrl = null;

    public final void initLevel()
    {
        GameUtil.setLoading( true );

        if( levelValues[ levelIndex ] < 22 ) { GameUtil.playMusic( levelValues[ levelIndex ] ); }

        defaultTable = defaultOffsets;

        viewX = 0;
        viewY = 0;
        this.viewWidth = GameUtil.screenWidth;
        viewHeight = GameUtil.screenHeight;
        clipWidth = this.viewWidth;
        clipHeight = viewHeight;
        flags |= 0x1401;

        // currentLevel indexes levelResources below and in exitLevel, so it must be set before the
        // resources load.
        currentLevel = levelIndex;

        for( int i = 0; i < levelResources[ currentLevel ].length; i++ ) { GameUtil.loadResource( levelResources[ currentLevel ][ i ] ); }

        GameUtil.setProgressRange( true, 100, 700 );

        resetLevelState();

        resetObjects();

        initCamera();

        overlay.load( currentArgs[ 1 ] );

        loadLevelGraphics();

        // Progress steps 800, 850, 900, 950 and 1000 only ever rise. Reaching 1000 is what lets
        // updateLoading complete, so 1000 must stay the last step.
        setMinTick( 800 );
        try
        {
            DataInputStream stream = GameUtil.openStream( "/Levels.bin", currentArgs[ 2 ] );

            readLevelHeader( stream );

            setMinTick( 850 );
            loadObjectRecords( stream );

            stream.close();
        }
        catch( Exception ex ) {}
        setMinTick( 900 );

        setupStage( (byte) 1 );

        setMinTick( 950 );

        initActors();

        linkActors();

        initTriggers();

        clearScrollLimits();

        initCursor();

        enableInput( true );

        setMode( 0, false );

        // group the spawnable sprites by their type id
        cache = new Hashtable();
        // Spawnable sprites (flag 17) are grouped by typeId and parked in state 6. largestGroup
        // sizes scaleFrames so that updateLevel can list every parked index of any group without
        // overflowing it.
        final int size = objects.size();
        int largestGroup = 0;
        for( int i = 0; i < size; ++i )
        {
            Sprite s;
            if( ( s = ( Sprite ) objects.elementAt( i ) ).hasFlag( 17 ) )
            {
                final Byte key = new Byte( s.data.id );
                Vector vector = ( Vector ) cache.get( key );
                if( null == vector )
                {
                    vector = new Vector();
                    cache.put( key, vector );
                }
                vector.addElement( s );
                largestGroup = Math.max( largestGroup, vector.size() );
                s.setState( 6 );
            }
        }
        scaleFrames = new int[ largestGroup ];
        pendingTarget = null;

        attachLevel( currentLevel );

        resetStepState();

        // The spawn pass in updateLevel dereferences cache and scaleFrames, so this first update
        // must stay after both are built.
        updateLevel( 0 );
        setMinTick( 1000 );
    }

    public final void exitLevel()
    {
        restoreSoftKeys();

        GameUtil.setLoading( true );

        if( null != player && null != Sprite.sharedState )
        {
            player.stopActions();
        }

        resetHighlight();

        detachLevel( currentLevel );

        resetStepState();

        cache = null;
        scaleFrames = null;
        pathPoints = (int[][]) null;

        // Unloading uses currentLevel, so this must run before currentLevel is reset to -1 at the
        // end.
        for( int i = 0; i < levelResources[ currentLevel ].length; i++ )
        {
            GameUtil.unloadResource( levelResources[ currentLevel ][ i ] );
        }

        clearObjects();

        releaseObjectRecords();

        releaseGraphics();

        overlay = null;
        currentLevel = -1;
    }

    public final void updateLevel( int dt )
    {
        updateSprites( dt );
        updateEffects( dt );
        updateActions( dt );
        advanceClock( dt );
        sortActors();
        updatePlayer( dt );

        // keep each spawn group topped up to a random count in its range
        Enumeration keys = cache.keys();
        while( keys.hasMoreElements() )
        {
            Vector group = ( Vector ) cache.get( keys.nextElement() );
            int active = 0;
            byte[] range = null;
            for( int i = 0; i < group.size(); i++ )
            {
                Sprite s = ( Sprite ) group.elementAt( i );
                if( 6 != s.getState() )
                {
                    active++;
                }
                range = s.data.spawnRange;
            }
            // The wanted count is drawn again every frame, and at most one parked sprite per group
            // is woken per call.
            if( active < GameUtil.randomRange( range[ 0 ], range[ 1 ] + 1 ) )
            {
                int count = 0;
                for( int i = 0; i < group.size(); i++ )
                {
                    Sprite s = ( Sprite ) group.elementAt( i );
                    if( 6 == s.getState() && s.canSpawn() )
                    {
                        // scaleFrames is reused as scratch space for eligible indices, so count
                        // never exceeds the group size or largestGroup.
                        scaleFrames[ count++ ] = i;
                    }
                }
                if( count > 0 )
                {
                    ( ( Sprite ) group.elementAt( scaleFrames[ GameUtil.random( count ) ] ) ).setState( 1 );
                }
            }
        }
    }

    public final void drawOverlay( PaintContext g )
    {
        drawCursor( g );
        drawEffects( g );
        drawHud( g );
    }

    /**
     * out is left, top, right, bottom. With flag 19, boundsOffset is added element by element, so
     * it may hold at most four values.
     */
    public final void getBounds( int[] out, Sprite s )
    {
        s.getPosition( Sprite.tmpPos, 1 );
        out[ 0 ] = Sprite.tmpPos[ 0 ];
        out[ 1 ] = Sprite.tmpPos[ 1 ];
        out[ 2 ] = Sprite.tmpPos[ 0 ];
        out[ 3 ] = Sprite.tmpPos[ 1 ];
        if( s.hasFlag( 19 ) )
        {
            for( int i = 0; i < s.data.boundsOffset.length; i++ )
            {
                out[ i ] += s.data.boundsOffset[ i ];
            }
        }
        else
        {
            int radius = GameUtil.fromFixed( GameUtil.fixedMul( s.data.radius, 1310720 ) );
            out[ 0 ] -= radius;
            out[ 1 ] -= radius;
            out[ 2 ] += radius;
            out[ 3 ] += radius;
        }
    }

    public final boolean isUnderCursor( Sprite s )
    {
        if( !s.hasFlag( 10 ) && !s.hasFlag( 15 ) )
        {
            return false;
        }
        if( !s.hasStatus( 8 ) && !s.hasStatus( 256 ) )
        {
            getBounds( clipRect, s );
            // Edges count as inside. clipRect is shared scratch and is overwritten by every call.
            if( cursorPos[ 0 ] >= clipRect[ 0 ] && cursorPos[ 0 ] <= clipRect[ 2 ] && cursorPos[ 1 ] >= clipRect[ 1 ] && cursorPos[ 1 ] <= clipRect[ 3 ] )
            {
                return true;
            }
            return false;
        }
        return false;
    }

    public final void updatePlayer( int dt )
    {
        player.follow( pendingTarget, dt );
    }

    public final void commitTarget()
    {
        player.interactWith( pendingTarget );
        pendingTarget = null;
    }

    public final void initCursor()
    {
        cursorPos[ 0 ] = projectXArr( player.position );
        cursorPos[ 1 ] = projectYArr( player.position );
        // Paths hold at most 50 points of five ints each. The forced update computes the first
        // path and icon at once.
        pathPoints = new int[ 50 ][ 5 ];
        pathLength = -1;
        cursorSpeed = 6553600;
        lastDirection = 0;
        cursorIcon = 992;
        cursorSnapped = false;
        cursorIconTimer = 0;
        updateCursor( true, 0 );
    }

    public final void updateCursor( boolean force, int dt )
    {
        if( cursorIconTimer > 0 )
        {
            cursorIconTimer = Math.max( 0, cursorIconTimer - dt );
        }
        int direction = heldDirection();
        // a cursor snapped onto a target stays put until the direction changes
        if( cursorSnapped )
        {
            // A snap holds only while the direction that was held at snap time is still held. Any
            // change, including releasing the keys, frees the cursor.
            cursorSnapped = lastDirection == direction;
        }
        if( cursorSnapped )
        {
            cursorSpeed = 0;
        }
        else if( direction == lastDirection )
        {
            // Speed grows only while the same direction is held and is capped at 19660800. With dt
            // = 40 each frame adds 655360, so it climbs from 6553600 to the cap in 20 frames.
            cursorSpeed = Math.min( cursorSpeed + (int) ( 16384000L * dt / 1000L ), 19660800 );
        }
        else
        {
            cursorSpeed = 6553600;
        }
        lastDirection = direction;
        // If player is null this leaves viewBounds as it was, and the clamp below uses stale
        // bounds.
        getScrollLimits( GameUtil.viewBounds );
        int oldX = cursorPos[ 0 ];
        int oldY = cursorPos[ 1 ];
        // The product is taken in long because cursorSpeed * dt overflows int: at the top speed of
        // 19660800, any dt above 109 ms would pass Integer.MAX_VALUE.
        int step = GameUtil.fromFixed( (int) ( (long) cursorSpeed * dt / 1000L ) );
        // Directions 1 to 4 are -x, +x, -y and +y. Of the diagonals, 5 is -x-y, 6 is -x+y, 7 is
        // +x-y and 8 is +x+y. heldDirection only yields 0 to 4.
        if( 1 == direction || 5 == direction || 6 == direction )
        {
            cursorPos[ 0 ] -= step;
        }
        if( 2 == direction || 7 == direction || 8 == direction )
        {
            cursorPos[ 0 ] += step;
        }
        if( 3 == direction || 5 == direction || 7 == direction )
        {
            cursorPos[ 1 ] -= step;
        }
        if( 4 == direction || 6 == direction || 8 == direction )
        {
            cursorPos[ 1 ] += step;
        }
        cursorPos[ 0 ] = Math.max( GameUtil.viewBounds[ 0 ], cursorPos[ 0 ] );
        cursorPos[ 0 ] = Math.min( GameUtil.viewBounds[ 2 ], cursorPos[ 0 ] );
        cursorPos[ 1 ] = Math.max( GameUtil.viewBounds[ 1 ], cursorPos[ 1 ] );
        cursorPos[ 1 ] = Math.min( GameUtil.viewBounds[ 3 ], cursorPos[ 1 ] );
        Vector sprites;
        int size = ( sprites = instance.entries2 ).size();
        Sprite found = null;
        // The first sprite in entries2 order that lies under the cursor wins. The player is never
        // picked.
        for( int i = 0; i < size; i++ )
        {
            Sprite candidate;
            if( ( candidate = ( Sprite ) sprites.elementAt( i ) ) != player && isUnderCursor( candidate ) )
            {
                found = candidate;
                break;
            }
        }
        if( hoverSprite != found )
        {
            clearHover();
            hoverSprite = found;
            if( null != hoverSprite )
            {
                hoverSprite.setEffect( 10, Integer.MAX_VALUE );
                // Types 23, 29 and 49 get the highlight but do not pull the cursor to their
                // centre.
                switch( hoverSprite.data.id )
                {
                    case 23:
                    case 29:
                    case 49:
                        break;
                    default:
                        // snap the cursor to the centre of the new target
                        getBounds( clipRect, hoverSprite );
                        cursorPos[ 0 ] = ( clipRect[ 0 ] + clipRect[ 2 ] ) / 2;
                        cursorPos[ 1 ] = ( clipRect[ 1 ] + clipRect[ 3 ] ) / 2;
                        cursorSnapped = true;
                        break;
                }
            }
        }
        // Paths are searched only on a forced update or when the cursor moved, so a still cursor
        // costs no search.
        if( force || oldX != cursorPos[ 0 ] || oldY != cursorPos[ 1 ] )
        {
            if( null == pendingTarget )
            {
                GameUtil.copyPoint( scratchPos, player.position );
            }
            else
            {
                GameUtil.copyPoint( scratchPos, player.approachPoint( pendingTarget ) );
            }
            if( null == hoverSprite )
            {
                getCursorCell( slotCounts );
            }
            else
            {
                GameUtil.copyPoint( slotCounts, player.approachPoint( hoverSprite ) );
            }
            pathLength = findPath( pathPoints, scratchPos, slotCounts );
        }
        // While a flashed icon's timer runs, the icon is left alone. A pathLength of -1 means no
        // route, and the early return keeps the hover icon from replacing the no-route icon.
        if( cursorIconTimer <= 0 )
        {
            cursorIcon = 992;
            if( -1 == pathLength )
            {
                cursorIcon = 1019;
                return;
            }
            if( null != hoverSprite )
            {
                if( !hoverSprite.hasFlag( 15 ) )
                {
                    cursorIcon = (short) hoverSprite.data.iconIds[ 3 ];
                    return;
                }
                cursorIcon = 1018;
            }
        }
    }

    public final void drawCursor( PaintContext g )
    {
        if( isInputBlocked() )
        {
            return;
        }
        drawPath( g );
        GameUtil.drawSprite( g, cursorIcon, cursorPos[ 0 ], cursorPos[ 1 ] );
        drawHoverInfo( g );
    }

    public final void getCursorCell( int[] out )
    {
        mapPoint( cursorPos[ 0 ], cursorPos[ 1 ], out );
    }

    public final void movePlayerToCursor()
    {
        player.setTarget( hoverSprite );
        if( null != Sprite.forcedPath )
        {
            pathLength = findPath( pathPoints, player.position, Sprite.forcedTarget );
        }
        else
        {
            getCursorCell( scratchPos );
            pathLength = findPath( pathPoints, player.position, scratchPos );
        }
        // Fewer than two points means the player is already there or no route exists, so no walk
        // starts.
        if( pathLength < 2 )
        {
            return;
        }
        player.followPath( pathPoints, pathLength );
        pathLength = 0;
    }

    public final void getScrollLimits( int[] out )
    {
        if( null == player )
        {
            return;
        }
        player.getPosition( scratchPos, 1 );
        // The cursor may stray at most 25 pixels short of a screen width either side of the
        // player, 30 short above and 60 short below, and never past the scroll limits. With player
        // x = 500 and width 240, x stays within 285..715.
        out[ 0 ] = Math.max( scratchPos[ 0 ] + 25 - GameUtil.screenWidth, scrollLimits[ 0 ] );
        out[ 2 ] = Math.min( scratchPos[ 0 ] - 25 + GameUtil.screenWidth, scrollLimits[ 2 ] );
        out[ 1 ] = Math.max( scratchPos[ 1 ] + 30 - GameUtil.screenHeight, scrollLimits[ 1 ] );
        out[ 3 ] = Math.min( scratchPos[ 1 ] - 60 + GameUtil.screenHeight, scrollLimits[ 3 ] );
    }

    public final void clearHover()
    {
        if( null != hoverSprite )
        {
            hoverSprite.clearEffect( 0 );
        }
        hoverSprite = null;
    }

    public final void flashCursor( short cursorIcon )
    {
        this.cursorIcon = cursorIcon;
        cursorIconTimer = 300;
    }

    public final int pressedDirection()
    {
        int direction = 0;
        if( GameUtil.isKeyPressed( 2 ) )
        {
            direction = 1;
        }
        else if( GameUtil.isKeyPressed( 5 ) )
        {
            direction = 2;
        }
        else if( GameUtil.isKeyPressed( 1 ) )
        {
            direction = 3;
        }
        else if( GameUtil.isKeyPressed( 6 ) )
        {
            direction = 4;
        }
        return direction;
    }

    public final int heldDirection()
    {
        int direction = 0;
        if( GameUtil.isKeyDown( 2 ) )
        {
            direction = 1;
        }
        else if( GameUtil.isKeyDown( 5 ) )
        {
            direction = 2;
        }
        else if( GameUtil.isKeyDown( 1 ) )
        {
            direction = 3;
        }
        else if( GameUtil.isKeyDown( 6 ) )
        {
            direction = 4;
        }
        return direction;
    }

    public final void updateInput( int dt )
    {
        if( isInputBlocked() )
        {
            return;
        }
        updateCursor( false, dt );
        if( GameUtil.isKeyPressed( 8 ) && -1 != pathLength )
        {
            if( null != hoverSprite )
            {
                if( hoverSprite.hasFlag( 10 ) && 961 == hoverSprite.data.iconIds[ 3 ] )
                {
                    flashCursor( (short) 1006 );
                }
                int eventId = -1;
                switch( hoverSprite.data.id )
                {
                    case 25:
                        eventId = 17;
                        break;
                    case 34:
                        eventId = 16;
                        break;
                    case 35:
                        eventId = 15;
                        break;
                    default:
                        break;
                }
                if( -1 != eventId )
                {
                    queueAction( 0, new Integer( eventId ) );
                }
            }
            commitTarget();
            resetHighlight();
            movePlayerToCursor();
            return;
        }
    }

    public final void setScrollLimitX( int x )
    {
        // A limit to the right of the player becomes the right bound, otherwise the left. An x
        // equal to the player's sets the left bound.
        player.getPosition( scratchPos, 1 );
        if( scratchPos[ 0 ] < x )
        {
            scrollLimits[ 2 ] = x;
            return;
        }
        scrollLimits[ 0 ] = x;
    }

    public final void setScrollLimitY( int y )
    {
        player.getPosition( scratchPos, 1 );
        if( scratchPos[ 1 ] < y )
        {
            scrollLimits[ 3 ] = y;
            return;
        }
        scrollLimits[ 1 ] = y;
    }

    public final void clearScrollLimits()
    {
        // MIN_VALUE and MAX_VALUE mean no limit. getCameraCell only adds half a screen to the
        // minimums and subtracts it from the maximums, so neither overflows.
        scrollLimits[ 0 ] = Integer.MIN_VALUE;
        scrollLimits[ 1 ] = Integer.MIN_VALUE;
        scrollLimits[ 2 ] = Integer.MAX_VALUE;
        scrollLimits[ 3 ] = Integer.MAX_VALUE;
    }

    public final void getCameraCell( int[] out )
    {
        if( null != player )
        {
            player.getPosition( slotCounts, 1 );
        }
        else
        {
            slotCounts[ 0 ] = 0;
            slotCounts[ 1 ] = 0;
        }
        // halfway between the player and the cursor, kept inside the scroll limits
        scratchPos[ 0 ] = ( slotCounts[ 0 ] + cursorPos[ 0 ] ) / 2;
        scratchPos[ 1 ] = ( slotCounts[ 1 ] + cursorPos[ 1 ] ) / 2;
        scratchPos[ 0 ] = Math.max( scratchPos[ 0 ], scrollLimits[ 0 ] + GameUtil.screenWidth / 2 );
        scratchPos[ 0 ] = Math.min( scratchPos[ 0 ], scrollLimits[ 2 ] - GameUtil.screenWidth / 2 );
        scratchPos[ 1 ] = Math.max( scratchPos[ 1 ], scrollLimits[ 1 ] + GameUtil.screenHeight / 2 );
        scratchPos[ 1 ] = Math.min( scratchPos[ 1 ], scrollLimits[ 3 ] - GameUtil.screenHeight / 2 );
        mapPoint( scratchPos[ 0 ], scratchPos[ 1 ], out );
    }

    public final boolean isInputBlocked()
    {
        if( null != player && !player.isBusy() && 0 == fadeState && !cutsceneActive && !topAllowsInput() )
        {
            return false;
        }
        return true;
    }

    public final boolean isBlinkOn()
    {
        // Flips every 200 ms of currentTime.
        if( GameUtil.currentTime / 200L % 2L != 0L )
        {
            return true;
        }
        return false;
    }

    /** Creates a swinging meter: position, velocity, speed, damping and delay. */
    public final int[] createMeter( int speed, int damping, int delay )
    {
        int[] meter;
        ( meter = new int[ 5 ] )[ 0 ] = 500;
        // random(100) > 49 covers 50..99, so each sign has an even chance. The meter starts at
        // 500, the middle of its 0..1000 range.
        meter[ 1 ] = GameUtil.random( 100 ) > 49 ? speed / 32 : -speed / 32;
        meter[ 2 ] = speed;
        meter[ 3 ] = damping;
        meter[ 4 ] = delay;
        return meter;
    }

    public final int updateMeter( int dt, int[] meter )
    {
        if( meter[ 4 ] > 0 )
        {
            meter[ 4 ] = Math.max( 0, meter[ 4 ] - dt );
        }
        if( GameUtil.isKeyPressed( 2 ) )
        {
            meter[ 1 ] -= meter[ 2 ];
        }
        if( GameUtil.isKeyPressed( 5 ) )
        {
            meter[ 1 ] += meter[ 2 ];
        }
        int damping = meter[ 3 ];
        if( meter[ 0 ] >= 500 )
        {
            damping = -damping;
        }
        int sign = meter[ 1 ] > 0 ? 1 : -1;
        // Below 500 the velocity is pushed down and at or above 500 it is pushed up, so the meter
        // drifts away from the middle unless the player corrects it. A damping of 0 divides by
        // zero.
        meter[ 1 ] -= meter[ 2 ] / damping;
        if( Math.abs( meter[ 1 ] ) > meter[ 2 ] )
        {
            meter[ 1 ] = sign * meter[ 2 ];
        }
        // Velocity is in units per second: with dt = 50 and velocity 200, the position moves by
        // 10.
        meter[ 0 ] += dt * meter[ 1 ] / 1000;
        return checkMeter( meter );
    }

    /** Returns 2 when the meter hit either end, 1 when its delay ran out, else 0. */
    public final int checkMeter( int[] meter )
    {
        // Both ends are exclusive. Reaching 0 or 1000 counts as a hit, and the position is clamped
        // back into 0..1000.
        if( meter[ 0 ] > 0 && meter[ 0 ] < 1000 )
        {
            if( 0 == meter[ 4 ] )
            {
                return 1;
            }
            return 0;
        }
        meter[ 0 ] = Math.min( 1000, Math.max( 0, meter[ 0 ] ) );
        return 2;
    }

    public final void beginLoading( String title, String text )
    {
        // Loads may nest, and progress restarts only for the outermost one. finishLoadStep clears
        // commands only when the depth returns to 0.
        if( loadDepth++ == 0 )
        {
            loadTotal = 0;
        }
        super.refreshMode = 1;
        setMinTick( 0 );
    }

    public final void endLoading( boolean keepLoading )
    {
        setMinTick( 1000 );
        if( !keepLoading )
        {
            finishLoadStep();
        }
    }

    /** Raises the loading progress (0..1000) and repaints; it never goes back. */
    public final void setMinTick( int loadTotal )
    {
        if( loadDepth > 0 && loadTotal >= this.loadTotal )
        {
            this.loadTotal = loadTotal;
            repaintNow();
            return;
        }
    }

    public final void updateLoading()
    {
        super.elapsedTime = 0L;
        int step = 0;
        if( loadTotal >= 1000 )
        {
            super.completeLoading();
            finishLoadStep();
            onLoadFinished();
        }
    }

    public final void finishLoadStep()
    {
        if( --loadDepth == 0 )
        {
            super.refreshMode = 1;
            setSoftKeys( -1, -1 );
        }
    }

    public final void drawLoadingScreen( PaintContext g )
    {
        GameUtil.drawSprite( g, 1285, 160, 120 );
        if( showSpinner() )
        {
            GameUtil.drawSpinner( -1 );
        }
        GameUtil.drawSprite( g, 71, 160, 112 );
        GameUtil.drawText( g, GameUtil.wrapText( levelName( levelIndex ), 1, 291 ), 1, 160, 112, 3, 16777215, 0 );
        if( 1000 != loadTotal )
        {
            GameUtil.drawText( g, getString( 75 ), 1, 160, 208, 17, 16777215, 0 );
            // The bar width scales with progress, for example 500 gives 156 of 312 pixels.
            fillBar( g, 4, 229, 312, 7, 312 * loadTotal / 1000, 16777215, GameUtil.blendColor( 0, 16777215, 0, 255, 128 ) );
        }
    }

    public final void pauseGame()
    {
        if( !canPause() )
        {
            return;
        }
        activeList = null;
        paused2 = !paused2;
        if( paused2 )
        {
            setSoftKeys( 6, 13 );
            openMenu( pauseMenuItems );
            return;
        }
        closeMenu();
        restoreSoftKeys();
    }

    public final boolean canPause()
    {
        // maxSlots starts at 16, so pausing stays disabled until that bit is cleared. It is also
        // refused during loading and while a dialog is open.
        if( 0 == ( maxSlots & 0x10 ) && loadDepth <= 0 && !topAllowsInput() )
        {
            return true;
        }
        return false;
    }

    public final void updatePause()
    {
        if( showingPauseText )
        {
            if( isBackPressed() )
            {
                closeText();
                showingPauseText = false;
                return;
            }
            scrollText();
            return;
        }
        handleMenuInput();
    }

    public final void drawPauseMenu( PaintContext g )
    {
        if( !paused2 )
        {
            return;
        }
        if( showingPauseText )
        {
            drawMessages( g );
            return;
        }
        g.color = 3962282;
        g.fillRect( 111, 63, 102, 138 );
        GameUtil.drawSprite( g, 74, 158, 129 );
        GameUtil.drawSprite( g, 1257, 161, 64 );
        GameUtil.drawText( g, getString( 57 ), 1, 161, 63, 3, 4734489 );
        int[] items = ( int[] ) menuItems.peek();
        // Items are centred in a 113-pixel tall area at 18 pixels each. The six pause items give a
        // top offset of (113 - 108) / 2 = 2.
        int top = ( 113 - items.length * 18 ) / 2;
        for( int i = 0; i < items.length; i++ )
        {
            int offset = top + 18 * i;
            GameUtil.drawSprite( g, 1326, 161, 83 + offset );
            if( i == menuSelection )
            {
                GameUtil.drawSprite( g, 1327, 161, 83 + offset );
            }
            GameUtil.drawText( g, menuItemText( i ), 1, 161, 83 + offset, 3, 16777215, 0 );
        }
    }

    public final void showMessage()
    {
        // text 47 carries the application version
        if( 47 != currentArgs[ 1 ] )
        {
            setText( getString( currentArgs[ 1 ] ) );
        }
        else
        {
            String version = GameUtil.midlet.getAppProperty( "MIDlet-Version" );
            if( null == version )
            {
                // Used when the platform provides no MIDlet-Version property.
                version = "1.0";
            }
            setText( GameUtil.format( getString( currentArgs[ 1 ] ), version ) );
        }
        // currentArgs holds return state, text id, then an optional action and an optional next
        // state, which default to -1 and 17.
        if( currentArgs.length > 2 )
        {
            textAction = currentArgs[ 2 ];
        }
        else
        {
            textAction = -1;
        }
        if( currentArgs.length > 3 )
        {
            textNextState = currentArgs[ 3 ];
        }
        else
        {
            textNextState = 17;
        }
        textReturnState = currentArgs[ 0 ];
        updateTextCommands();
    }

    public final void showHelp( int textReturnState, int textId )
    {
        this.textReturnState = textReturnState;
        setText( getString( textId ) );
        textAction = -1;
        textNextState = 17;
        updateTextCommands();
        GameUtil.clearPending();
    }

    public final void updateTextCommands()
    {
        if( -1 != textAction )
        {
            setSoftKeys( 11, 12 );
            return;
        }
        setSoftKeys( activeList.size() > visibleLines ? 9 : -1, 13 );
    }

    public final void setText( String text )
    {
        if( null == text )
        {
            activeList = null;
            return;
        }
        firstLine = 0;
        // For example, a font 13 pixels high gives 12 visible lines. Wrapping uses a width of 265
        // pixels.
        visibleLines = 156 / GameUtil.fontHeight( 1 );
        activeList = GameUtil.wrapText( text, 1, 265 );
    }

    public final void closeText()
    {
        activeList = null;
        restoreSoftKeys();
    }

    public final void runAction( int action )
    {
        switch( action )
        {
            case 22:
                GameUtil.quitApp();
                return;
            case 35:
                newGame();
                pauseGame();
                return;
            case 39:
                try
                {
                    GameUtil.midlet.platformRequest( moreGamesUrl );
                    try
                    {
                        // The app quits whether or not the platform request succeeded. The pause
                        // gives the request time to start first.
                        Thread.sleep( 2000L );
                    }
                    catch( Exception ex ) {}
                    GameUtil.quitApp();
                    return;
                }
                catch( Exception ex )
                {
                    GameUtil.quitApp();
                    break;
                }
            case 55:
                GameUtil.saveSettings();
                requestState( textNextState, null );
                return;
            default:
                break;
        }
    }

    public final void updateTextScreen()
    {
        tickPanel();
        if( isBackPressed() )
        {
            requestState( textNextState, null );
        }
        if( -1 != textAction )
        {
            if( GameUtil.isKeyPressed( 8 ) || GameUtil.isKeyCodePressed( -6 ) )
            {
                runAction( textAction );
            }
            return;
        }
        scrollText();
    }

    public final boolean isBackPressed()
    {
        if( !GameUtil.isKeyCodePressed( -7 ) && !GameUtil.isKeyCodePressed( -8 ) )
        {
            return false;
        }
        return true;
    }

    public final void scrollText()
    {
        if( GameUtil.isKeyPressed( 1 ) )
        {
            firstLine = Math.max( 0, firstLine - 1 );
            // After scrolling up, soft key 9 returns while lines remain below the view.
            if( firstLine + visibleLines < activeList.size() )
            {
                setSoftKey( 0, 9 );
                return;
            }
        }
        else if( GameUtil.isKeyPressed( 6 ) || GameUtil.isKeyPressed( 8 ) || GameUtil.isKeyCodePressed( -6 ) )
        {
            int next;
            // Down, fire or soft key -6 moves one line only while lines remain below. The soft key
            // is cleared once the last line is in view.
            if( ( next = firstLine + visibleLines < activeList.size() ? firstLine + 1 : firstLine ) + visibleLines >= activeList.size() )
            {
                setSoftKey( 0, -1 );
            }
            if( next != firstLine )
            {
                firstLine = next;
            }
        }
    }
