	// ==== piece 03 (GameState.3.java) ====
    private static final int GAME_DURATION = 30000;

    private static final int BALL_SIZE	= 44;
    private static final int HIT_COOLDOWN	= 500;




    public int index;
    public int cardLeft;
    public int cardTop;
    public int cardWidth;
    public int scrollX;
    public int scrollY;
    public short selectedTile;
    public int stepSize = 16;
    public int stageIndex;
    public int[] actionFlags;
    public int[] itemCounts;
    public int[] itemFlags;
    public int[][][] itemFrames;


    private int subIndex;
    private Vector menuEntries;
    private int firstVisible;
    private int lastVisible;

    public static int[][] enemyData;
    public static int[] enemyRow;

    private int elapsedMs;
    private int cooldown2;
    private int missCount2;
    private int spawnCount2;
    private Vector messageLog;

    private int[] menuCursor;

    private int cursorPosX;
    private int cursorPosY;

    private int dirty;
    private int moveRemaining;

    private int soundA;
    private int soundB;
    private int soundC;
    private int soundD;

    private short background;

    public static final int[][] SPRITE_COORDS = { { 137, 128 }, { 167, 128 }, { 197, 128 } };
    public static int[][] levelData;
    public static int[] levelRow;


    public int attackPower;
    public int choiceCurrent;

    public int level = 1;

    public int energy2;
    public int jumpCount;

    public boolean[] choicePicked = { false, false, false };

    public boolean hasBonus;
    public int pageBase;
    public int pauseTimer;
    public int totalSteps;
    public int hitCount;
    public int damage;
    public int armor;


    public static int[][] paramData;
    public static int[] paramRow;

    public int frameIndex;
    public int[] shapes;
    public int angle;
    public int bonus;
    public int unitCount;
    public int lastIndex;
    public Sprite pendingItem;
    public int waveIndex;
    public boolean finished;

    public static final int[] COORD_TABLE =
    {
        741455,
        741455,
       -741455,
        741455,
        2896,
       -2896,
        2896,
        2896
    };

    public int cooldown = 0;

    public int lastSlot = -1;
    public int[][] grid;


    public StringBuffer entryBuffer;

    public int maxEntryLen;

    public int menuState;

    private static int modeA = 0;

    private static int FLAG_ACTIVE   = 1;

    private short[][][][] conditionTable;

    public final boolean selectItem( final int entryId )
    {
        this.selected = -1;
        this.subIndex = 0;

        for( int row=0; row<this.triggerDefs.length; row++ )
        if(        entryId == this.triggerDefs[row][0] )
        {  this.selected = row;
            break; 
        }
        if( -1 == this.selected )
        {  return false;
        }

        // entries flagged 0 can only be shown once
        if( this.locked[ this.selected ] &&
            0 == this.triggerDefs[ this.selected ][1] )
        {  return false;
        }
        this.locked[ this.selected ] = true;

        this.firstVisible = 0;
        this.lastVisible = 0;

        if( this.openSubMenu( this.subIndex ))
        {  
        	playSound( 5 ); 
        }

        setCommands( -1, -1 );

        return true;
    }

    public final void onTick( final int elapsed )
    {
        // While more pages remain, key -7 drops the text. At the end it does nothing.
        if(      wasKeyPressed( -7 ))
        {   if( !this.isListAtEnd())
        	{ this.popAction(); }
        }
        else if( isKeyPressed( -6 ) ||
            isActionPressed( 8 ) ||
            isActionPressed( 6 ))
        {  scrollList(
            true, !isActionPressed( 6 ));
            clearKeys();
        }
        else if( isActionPressed( 1 ))
        {   this.scrollList( false, false ); 
        clearKeys();
        }
    }

    public final void paintMenu( final PaintContext context )
    {
        context.color = 0x1E4973;
        context.fillRect(    0, 156, 320,  84 );
        context.color = 0x3A78AB;
        context.fillRect(    5, 161, 310,  74 );

        final boolean atEnd = this.isListAtEnd();

        drawSprite( context, 82, 33, 224 );
        drawString( context,
            this.getString( atEnd ? 6 : 9 ), 1, 33, 224,
            3, 0xFFFFFF, 0x000000
        );

        if( !atEnd )
        {
            drawSprite( context, 82, 287, 224 );
            drawString( context,
                this.getString( 7 ),
                1, 287, 224,
                3, 0xFFFFFF, 0x000000
            );
        }

        final int lineH = getFontHeight( 1 );
        for( int line=this.firstVisible; line<this.lastVisible; line++ )
        {  drawString( context, (String)this.menuEntries.elementAt( line ),
                1, 156, 162 + (line-this.firstVisible)*lineH, 17,
                0xFFFFFF, 0x000000
            );
        }

        // scroll bar when the text does not fit on one page
        final int pageSize = 53 / getFontHeight( 1 );
        if( pageSize < this.menuEntries.size())
        {  drawSprite( context, 68, 310, 189  );
            drawSprite( context, 205, 310, 170 + 38 /
                (  this.menuEntries.size() / pageSize + sign( this.menuEntries.size() % pageSize ) - 1 ) * ( this.firstVisible / pageSize
                )
            );
        }
    }

    public final void release()
    {
        // This must run before selected is reset, since it reads the selected row.
        enqueueEffect(
            0, -1, 4,
            this.triggerDefs[ this.selected ][ 0 ], 0
        );

        this.selected = -1;
        this.menuEntries = null; clearSoftKeys();
    }

    public final boolean isVisited( final int entryId )
    {
        for( int row=0; row<this.triggerDefs.length; row++ )
        if(        entryId == this.triggerDefs[row][0] )
        {  return this.locked[ row ];
        }
        return false;
    }

    public final void scrollList( final boolean down, final boolean dismissOnEdge )
    {
        if( null != this.menuEntries )
        {
            // Paging down from the last page sets firstVisible and lastVisible both to the size,
            // which leaves an empty window. That empty window is the only signal that moves on to
            // the next sub-menu.
            if(  down && (    this.lastVisible != this.menuEntries.size() ||
                dismissOnEdge ))
            {
                this.firstVisible  = this.lastVisible;
                this.lastVisible   = Math.min(
                    this.menuEntries.size(),
                    this.firstVisible + 53 / getFontHeight( 1 )                );
            }
            else if( !down && 0 != this.firstVisible               )
            {  this.lastVisible   = this.firstVisible;
                this.firstVisible   = Math.max( 0,
                this.lastVisible  - 53 / getFontHeight( 1 ) );
            }
        }

        // This runs after any paging, so an empty window also advances. A sub-menu whose wrapped
        // text has no lines goes straight to the next one, and running past the last sub-menu pops
        // the action.
        if( dismissOnEdge && 
        this.firstVisible == this.lastVisible         )
        {  this.openSubMenu( this.subIndex + 1 );
        
        // 开放子目录
        }
    }

    public final boolean openSubMenu( final int menuIndex )
    {
        final int[][] entries = this.triggerParams[ this.selected ];
        // subIndex is stored before the bound check, so a failed call still leaves it past the end
        // of the entries.
        this.subIndex = menuIndex;

        if(      this.subIndex < entries.length )
        {
            this.firstVisible = 0;
            this.lastVisible = 0;
            this.menuEntries = wrapText(
                this.getString(
                    entries[ this.subIndex ][1]  ), 1, 300 ); scrollList( true, true );
            return true;
        }
        this.popAction();
        return false;
    }

    public final boolean isListAtEnd()
    {
        if(      this.lastVisible == this.menuEntries.size() )
        {  return true;
        }
        return false;
    }

    public final void resetVisited()
    {
        for( int entry=0; entry<this.locked.length; entry++ )
        {  this.locked[ entry ] = false;
        }
    }

    /**
     * The stream has no count: exactly one boolean per entry, in array order, as writeVisited
     * writes it.
     */
    public final void loadDialogState( final DataInputStream stream ) throws IOException
    {
        for( int entry=0; entry <this.locked.length; entry++ )
        {
            this.locked[ entry ] = stream.readBoolean();
        }
    }

    public final void writeVisited( final DataOutputStream stream ) throws IOException
    {
        for( int entry=0; entry <this.locked.length; entry++ )
        {
            stream.writeBoolean( this.locked[ entry ] );
        }
    }

    public final void readEnemies( final DataInputStream stream ) throws IOException
    {
        // Each record has a leading int that is skipped, then three ints.
        this.enemyData = new int[
            stream.readShort() ][3];
        for( int enemy=0; enemy<this.enemyData.length; enemy++ )
        {
            stream.readInt();
            for( int field=0; field<3; field++ )
            {
                this.enemyData[ enemy ][ field ] = stream.readInt();
            }
        }
    }

    public final void startGame(
        final int stage, final int variant )
    {
        // Stages past the end of the table reuse the last row.
        this.enemyRow = this.enemyData[
            Math.min( stage, this.enemyData.length-1 )
        ];
        final ActionInfo info = this.getObjectType( variant );
        final int[] costs = info.getParams(        2 );
        final int[] effects = info.getParams(        8 );
        final int[] sounds = info.getParams(        9 );

        this.menuCursor = info.rewards;
        this.soundA = this.allocateSlot( costs[1], costs[2], modeA        );
        this.activateSlot( this.soundA );
        this.soundB  = this.allocateSlot( effects[1 ], effects[ 2], FLAG_ACTIVE );
        this.soundC     = this.allocateSlot( 63, 500, FLAG_ACTIVE );
        this.soundD     = this.allocateSlot( 62, 500, FLAG_ACTIVE );
        this.background  = getSpriteFrames( sounds[1 ] )[ 0][0];

        this.elapsedMs = 0;
        this.cooldown2 = 0;
        this.hoverIndex = -1;
        this.missCount2 = 0;
        this.spawnCount2 = 0;
        this.messageLog = new Vector();

        // The cursor centre starts at least half a ball inside the play area, with y shifted 16
        // pixels down.
        this.cursorPosX     = toFixed( random( 276 ) + 0       + BALL_SIZE/2 );
        this.cursorPosY     = toFixed( random( 164 ) + 16  + BALL_SIZE/2 );
        this.moveRemaining = 0;

        setSoftKeys( 21, 20 );
        this.queueSimple(        1 );

        if( !this.isVisited( this.actionInfo[0][3] ))
        {  this.notifyActionStart(        0 );
        }
    }

    private void endGame( final boolean won )
    {
        this.freeSlot(         this.soundA );
        this.freeSlot(         this.soundB );
        this.freeSlot(         this.soundC );
        this.freeSlot(         this.soundD );
        // missCount2 is credited the same way whether the game was won or abandoned.
        this.adjustStat( this.menuCursor[0], this.missCount2 );
        this.messageLog = null;
        clearSoftKeys();

        this.popAction();
        this.finishAction( 0, 2 );
    }

    public final void updateShooting( final int delta )
    {
        this.elapsedMs += delta;
        this.cooldown2 -= delta;

        // The game ends after 30 seconds or once missCount2 reaches 5. It waits for the cooldown
        // so the last hit animation plays out first.
        if( GAME_DURATION <= this.elapsedMs ||
            5          <= this.missCount2          )
        {
            if( 0 >= this.cooldown2 )
            {  this.endGame( true  );
                return;
            }
        }
        if( wasKeyPressed( -7 ))
        {
            this.endGame( false );
            return;
        }
        if( wasKeyPressed( -6 ))
        {  this.notifyActionStart(        0 );
        }

        this.moveCursor(  delta );
        this.moveTargets( delta );
        this.findHover();
    }

    public final boolean isGameKey( final int keyCode )
    {
        final int gameAction;
        try
        {  gameAction = this.getGameAction( keyCode );
        }
        catch( final IllegalArgumentException exception )
        {  return false;
        }

        switch( gameAction )
        {
        case        FIRE:
            // FIRE is taken as handled even during the cooldown, when it does nothing.
            if( 0 >= this.cooldown2 )
            {  this.hitTarget();
            }
            return true;

        default:
            return false;
        }
    }

    public final void paintGame( final PaintContext context )
    {
        drawSprite( context, 909,
            160, 120 );

        for( int idx=0; idx<this.messageLog.size(); idx++ )
        {
            final int[] entry = (int[])this.messageLog.elementAt( idx );
            final short tileId = this.getSlotItem(
                this.soundA, entry[2] > 308832 ? 1 : 0, entry[6] );
            if(           this.hoverIndex == idx )
            {  setPalette( 14 );
            }
            drawSprite( context, tileId, entry[4], entry[5] );
            if(           this.hoverIndex == idx )
            {  setPalette( -1 );
            }
        }

        // scrolling overlay tiled over the whole screen
        final short tileW   = getSpriteWidth( 949 );
        final short tileH   = getSpriteHeight( 949 );
        // Two extra tiles in each direction keep the screen covered while the layer is offset. It
        // drifts 50 px/s left and 25 px/s down.
        final int   cols = 320 / tileW + 2;
        final int   rows = 240 / tileH + 2;
        final int   offsetX    = ( this.elapsedMs * 50/1000 ) % tileW;
        final int   offsetY    = ( this.elapsedMs * 25/1000 ) % tileH;

        for( int col=0; col<cols; col++ )
        for( int row=0; row<rows; row++ )
        {  drawSprite( context, 949,
            -offsetX + tileW*col,
            offsetY + tileH*row  );
        }

        final int screenX = fromFixed( this.cursorPosX ) ;
        final int screenY = fromFixed( this.cursorPosY ) ;

        if( isSlotActive( this.soundD ))
        {
            drawSprite(
                context,
                this.getCurrentSlotItem( this.soundD, 0 ),
                screenX, screenY
            );
        }
        else if( 0 >= this.cooldown2                                )
        {  
        	drawSprite(
        			context,
        			-1 != this.hoverIndex ? 941 : 940,
        					screenX, screenY
    			);
        }

        short icon = 923;
        if(        this.isSlotActive( 
        		this.soundB ))
        {  icon = this.getCurrentSlotItem( 
        		this.soundB, 0 );
        }
        else if( this.isSlotActive( 
        		this.soundC ))
        {  icon = this.getCurrentSlotItem( 
        		this.soundC, 0 );
        }
        drawSprite( context, icon, screenX, screenY );

        drawSprite( context, this.background, 320, 0  );
        drawString( context,
            this.formatDuration( GAME_DURATION - this.elapsedMs, false, true, true ),
            1, 239, -2,
            17,
            0xFFFFFF, 0x000000
        );
        drawString( context,
            "x" + this.missCount2, 1, 298, -2,
            20,
            0xFFFFFF, 0x000000
        );
    }

    private void hitTarget()
    {
        if(       -1 != this.hoverIndex ) 
        {
            // The removed index no longer matches hoverIndex. findHover works it out again on the
            // next update.
            this.messageLog.removeElementAt(
                this.hoverIndex );
            this.missCount2++;
            this.activateSlot( this.soundB   );
            vibrate( HIT_COOLDOWN );
            playSound( 19 );
        }
        else
        {   this.activateSlot( this.soundC   ); 
        }
        this.activateSlot( this.soundD   );

        // One cooldown both blocks the next shot and freezes the cursor, matching the vibration
        // length.
        this.cooldown2 = HIT_COOLDOWN;
    }

    private void moveCursor( final int delta )
    {
        // During the hit cooldown the cursor does not move.
        if( 0 < this.cooldown2 )
        {  return;
        }

        // pick a new random destination and compute the travel time towards it
        if( 0 == this.moveRemaining   )
        {
            final int targetX = toFixed( random( 276 ) + 0       + BALL_SIZE/2 );
            final int targetY = toFixed( random( 164 ) + 16  + BALL_SIZE/2 );
            toPolar(
                targetX - this.cursorPosX,
                targetY - this.cursorPosY  );
            // toPolar leaves its result in shared fields, so it must be read before any other
            // polar call.
            this.dirty  = polarAngle;

            this.moveRemaining = fromFixed(
                divide( polarLength, this.enemyRow[0] )*1000 );
            return;
        }

        // The last step is clamped to the time left, so moveRemaining reaches exactly 0.
        final int min = Math.min(
            delta, this.moveRemaining );
        final int step  = this.enemyRow[0] * min/1000;

        toCartesian( this.dirty, step       );
        this.cursorPosX += cartesianX;
        this.cursorPosY += cartesianY;
        this.moveRemaining -= min;
    }

    private void moveTargets( final int delta )
    {
        for( int idx=0; idx<this.messageLog.size(); idx++  )
        {
            final int[] entry = (int[])this.messageLog.elementAt( idx );
            final int time = entry[6] + delta;
            // Each target moves along a straight path at enemyRow[2] per second, plus a sideways
            // sine offset scaled by entry[3]. The path-local point is turned by the path angle
            // entry[2] and added to the origin in entry[0] and entry[1].
            final int x = toFixed( time * this.enemyRow[2 ] / 1000 );

            toPolar( x, entry[3] * sin( multiply( x, 3276 )));

            toCartesian(
                polarAngle  + entry[2],
                polarLength );

            entry[4] = fromFixed( cartesianX ) + entry[0];
            entry[5] = fromFixed( cartesianY ) + entry[1];
            entry[6] = time;
        }

        // Targets older than 5000 ms are removed. The loop runs backwards so removing one does not
        // skip the next.
        for( int idx = this.messageLog.size()-1;
            0 <= idx;
            idx--               )
        {
            final int[] entry;

            if( (entry = (int[])this.messageLog.elementAt(
                    idx ))[6] > 5000 )
            {  this.messageLog.removeElementAt( idx );
            }
        }

        // This spawns one target per enemyRow[1] ms, with the first at time 0. Example: 1500 ms
        // spacing at 3200 ms elapsed allows 3 in all. Only one is added per update.
        if( this.spawnCount2 < this.elapsedMs / this.enemyRow[ 1 ] + 1 )
        {  this.spawnTarget();
        }
    }

    private void spawnTarget()
    {
        // Targets start below the screen at y 260, off one side, and head toward the far side 280
        // pixels higher. The signed random value sets which way the wobble swings first.
        int fromX        = -20;
        int fromY        = 0;

        int toX          = 340;
        int toY          = 0;

        // enter from either side of the screen
        if(           random( 2 ) == 0 )
        {  
            fromX = 340;
                toX = -20;
        }
        
        toPolar( toX - fromX, -280 );

        final int spawnAngle = normalizeAngle( polarAngle );
        int         spawnSpeed = random( 30 ) + 20;
        if(         random( 2 ) == 0 )
        {  spawnSpeed  =   -spawnSpeed;
        }

        // Entry layout: origin x and y, path angle, wobble factor, current screen x and y, then
        // age in ms.
        final int[] entry = new int[7];

        entry[0] = fromX;
        entry[1] = 260;
        entry[2] = spawnAngle;
        entry[3] = spawnSpeed;
        entry[4] = fromX;
        entry[5] = 260;
        entry[6] = 0;

        this.messageLog.addElement( entry );
        this.spawnCount2++;
    }

    private void findHover()
    {
        this.hoverIndex = -1;

        final int left  = fromFixed( this.cursorPosX ) - BALL_SIZE/2;
        final int top   = fromFixed( this.cursorPosY ) - BALL_SIZE/2;

        for( int idx=0; idx<this.messageLog.size(); idx++              )
        {
            final int[] entry;

            // The first match, the oldest target, wins. The box is the 44-pixel ball around the
            // cursor, with its right and bottom edges excluded.
            if( ( entry = (int[])this.messageLog.elementAt( idx ) )[4]  >= left && entry[5]  >= top  &&
            entry[4] < left + BALL_SIZE && entry[5] < top  + BALL_SIZE )
            {   this.hoverIndex = idx;
                return;
            }
        }
    }

    public final void readShapes( final DataInputStream stream ) throws IOException
    {
        // The wheel indexes this modulo its length, so it must not be empty.
        this.order = readIntArray( stream );
    }

    public final void readLevels( final DataInputStream stream ) throws IOException
    {
        // Each record has a leading int that is skipped, then three ints.
        this.levelData = new int[
            stream.readShort() ][3];
        for( int stage=0; stage<this.levelData.length; stage++ )
        {
            stream.readInt();
            for( int field=0; field<3; field++ )
            {
                this.levelData[ stage ][ field ] = stream.readInt();
            }
        }
    }

    public final void startLevel(
        final int stage, final int mode )
    {
        this.levelRow = this.levelData[
            Math.min( stage, this.levelData.length-1 )
        ];
        // Only mode 1 skips the wheel after a win.
        this.hasBonus     = 1 != mode;

        this.bonusCount  = this.allocateSlot(
        		119,  1400,
            FLAG_ACTIVE );
        this.attackPower  = this.allocateSlot(
        		120,  1500,
            FLAG_ACTIVE );

	      // The static choices table is shared. Column 0 is refilled with new slot handles on
	      // every start, and column 2 is the centre used for swaps.
	      for( int idx=0; idx<this.choices.length; idx++ )
	      {  this.choices[idx][0] = this.allocateSlot(
	          this.choices[idx][1], this.levelRow[2], FLAG_ACTIVE );
	      }
	      this.resetCounters();

      this.level = 0;
      setSoftKeys( 21, 13 );
      this.queueAction(        2, (Object) null );
      if( !this.isVisited( this.actionInfo[1][3] ))
      {  this.notifyActionStart(        1 );
      }
      // Entering the game always changes stat 1 by -10.
      this.adjustStat( 1, -10 );
    }

    public final void finishLevel( final boolean won )
    {
        final Sprite sprite = this.findObjectByEntryId( 19 );	
        // This clears the 0x200 flag that state 0 set on the same object.
        sprite.flags &= ~ 0x200;
        
        for( int idx=0; idx<this.choices.length; idx++ )
        {  this.freeSlot(
            this.choices[idx][0] );
        }
        this.freeSlot( this.attackPower  );
        this.freeSlot( this.bonusCount );

        clearSoftKeys();
        this.popAction();
        this.finishAction( 1, won ? 1 : 0 );
    }

    public final void updateLevel2( final int delta )
    {
        if(      !isSoundPlaying(        6 ))
        {  playSound( 6 );
        }

        switch( this.level )
        {
        case 0:
            final Sprite sprite       = this.findObjectByEntryId( 19         );
            sprite.flags |= 0x200;

            this.choiceCurrent   = this.bonusCount;
            this.activateSlot( this.choiceCurrent );
            this.level = 1;
            break;

	        case 1:
	            if( !this.isSlotActive( this.choiceCurrent ) )
	            {
	                this.resetChoices();
	                this.pickChoice();
	                this.level = 2;
	            }
	            break;
	
	        case 2:
	            if( !this.isSlotActive( this.choiceCurrent ) )
	            {
	                // Shuffles repeat until energy2, the number of swaps this round, reaches
	                // levelRow[1]. Each swap waits for the previous slot animation to finish.
	                if( this.energy2 >= this.levelRow[ 1 ] )
	                {
	                    this.health = 1;
	                    this.level = 3;
	                }
	                else
	                {   this.pickChoice(       );
	                }
	            }
	            break;
	
	        case       3:
	            // The choice is kept within positions 0 to 2. Action 8 confirms it and starts the
	            // reveal animation.
	            if(      isActionPressed( 2  ) && 0 < this.health )
	            {   this.health--;
	            }
	            else if( isActionPressed( 5 ) && 2 > this.health )
	            {  this.health++;
	            }
	            else if( isActionPressed( 8  ))
	            {
	                this.choiceCurrent = this.attackPower;
	                this.activateSlot( this.choiceCurrent );
	                this.level = 4;
	            }
	            break;
	
	        case       4:
	            if( !this.isSlotActive( this.choiceCurrent ) )
	            {
	                // health is the position the player chose. Finding the prize counts toward
	                // itemCount, a miss counts toward jumpCount. Rounds go on until either one
	                // reaches levelRow[0], and only itemCount reaching it counts as a win.
	                if( this.choicePicked[this.health] )
	                {  this.itemCount++;
	                }
	                else
	                {  this.jumpCount++;
	                }
	
	                if( this.itemCount  < this.levelRow[0] &&
	                    this.jumpCount < this.levelRow[0])
	                {
	                    this.choiceCurrent = this.bonusCount;
	                    this.activateSlot( this.choiceCurrent );
	                    this.level = 1;
	                }
	                else if( this.itemCount >= this.levelRow[0])
	                {
	                    this.hitCount = 250;
	
	                    this.pauseTimer = -1;
	                    this.pageBase = 0;
	
	                    if(        this.hasBonus )
	                    {
	                        if( !this.isVisited(         13 ))
	                        {  this.queueAction(        0, new Integer( 13 ));
	                        }
	                        this.level = 5;
	                    }
	                    else
	                    {  
	                    	this.finishLevel( true );
	                    }
	                }
	                else
	                {  
	                	this.finishLevel( false );
	                }
	            }
	            break;
	
	        case       5:
	            if(      isActionPressed( 8    ))
	            {
	                this.pauseTimer = 0;
	                this.totalSteps = 35 + random( 10 );
	
	                this.damage = 0;
	                this.level = 6;
	                playSound( 17 );
	                vibrate( 1000 );
	            }
	            break;
	
	        case       6:
	            // the wheel slows down over its last five steps
	            if( this.damage >= this.hitCount )
	            {
	                // The overflow is kept rather than reset, so time carries into the next step.
	                // At most one step advances per update, even when delta is large.
	                this.damage   -= this.hitCount;
	                this.pageBase++;
	
	                int remaining;
	                if( 5 >= ( remaining
	                        = this.totalSteps - this.pageBase ))
	                {
	                    // Each step lasts hitCount ms, 250 by default. Over the last five steps it
	                    // grows by 150 ms each: 5 left gives 250, 4 gives 400, down to 0 left
	                    // giving 1000, so the wheel visibly slows before stopping.
	                    this.hitCount  = 250 +
	                        750*(5 - remaining )/5;
	                }
	            }
	
	            if( this.pageBase < this.totalSteps              )
	            {   this.damage    += delta;
	                this.pauseTimer += delta;
	            }
	            else
	            {
	                this.damage = 0;
	                // The result is the item under the wheel once pageBase reaches totalSteps,
	                // wrapped around the order table. Item 1 is credited 15, any other item 1.
	                final int item = this.order[
	                    this.pageBase % this.order.length ];
	
	                this.adjustStat( item,          1 == item ? 15 : 1 );
	                this.level = 7;
	                this.armor = 1000;
	            }
	            break;
	
	        case       7:
	            this.armor -= delta;
	
	            if( this.armor <= 0              )
	            {  this.finishLevel( true  );
	            }
	            break;
	
	        default:
	      }
	
	      if(      wasKeyPressed( -7 ))
	      {  this.finishLevel( 7 == this.level );
	      }
	      else if( wasKeyPressed( -6  ))
	      {
	          if(     this.level < 5 )
	          {  this.notifyActionStart(        1 );
	          }
	          else
	          {  this.queueAction(        0, new Integer( 13 ));
	        }
	      }
    }

    public final void paintLevel( final PaintContext context )
	{
	    if(      this.level < 5 )
	    {
	        drawSprite(     context, 1862, 165, 136 );
	        drawString( context,
	            new StringBuffer().append(    "" ).append( this.itemCount
	                    ).append( "/" ).append( this.jumpCount
	                    ).toString(), 1, 165, 168,
	            3, 0xFFFFFF, 0x000000
	        );
	    }

    switch( this.level )
    {
    case        1:
        this.paintChoice( context, 0 );
        this.paintChoice( context, 2 );
    // State 1 falls through to this break, so states 1 and 2 both reach the centre icon below.
    // Every other state returns before it.
    case        2:
        break;

    case        3:
        for( int i=0; i<3; i++ )
        {
            drawSprite( context, i == this.health ?
                        1877 : 1896,
                SPRITE_COORDS[i][0], SPRITE_COORDS[i][1]
            );
        }
        return;

    case        4:
        if( this.isSlotActive( this.choiceCurrent ))
        {
            drawSprite(
                context,
                this.getCurrentSlotItem( this.choiceCurrent, 0 ),
                SPRITE_COORDS[this.health][0], SPRITE_COORDS[this.health][1]
            );
        }

        for( int i=0; i<3; i++ )
        if(        i != this.health )
        {  this.paintChoice( context, i );
        }
        else if( this.choicePicked[i] )
        {
            drawSprite( context, 1861,
                SPRITE_COORDS[i][0], SPRITE_COORDS[i][1]
            );
        }
        return;

    case        5:
    case        6:
    case        7:
        drawSprite( context, 1822, 158, 120 );
        drawSprite( context,
            -1 != this.pauseTimer &&
                    this.pauseTimer < 400 ? 1874 : 1873,
            227, 108
        );
        drawSprite( context, 1875, 158, 120 );
        this.paintWheel( context );
        drawSprite( context, 1867, 158, 120 );
        return;

    default:
        return;
    }

    final short icon;

    if( this.isSlotActive( this.choiceCurrent ))
    {  icon = this.getCurrentSlotItem( this.choiceCurrent, 0 );
    }
    else
    {  icon = 1887;
    }
    drawSprite( context, icon, 167, 128 );
}

    public final void resetCounters()
    {
        this.itemCount = 0;
        this.jumpCount = 0;
    }

    public final void resetChoices()
    {
        // Only position 1 holds the prize at the start of a round. pickChoice only swaps entries,
        // so exactly one stays true.
        this.choicePicked[0] = false;
        this.choicePicked[1] = true;
        this.choicePicked[2] = false;

        this.energy2 = 0;
    }

    public final void pickChoice()
    {
        int value;

        // never repeat the previous shuffle move
        while(        (value = random( 3 )) == this.energy              );
        this.energy  = value;
        this.choiceCurrent = this.choices[this.energy][0];
        this.activateSlot( this.choiceCurrent );

        // This swaps the two cups on either side of the column-2 centre, wrapping at the ends.
        // From the table: centre 2 swaps 1 and 0, centre 0 swaps 2 and 1, centre 1 swaps 0 and 2.
        int left  = this.choices[this.energy][2] - 1;
        int right = this.choices[this.energy][2] + 1;

        if( 0 > left  ) 
        {  left  = 2;
        }
        if( 3 <= right )
        {  right = 0;
        }

        final boolean swap = this.choicePicked[left];
        this.choicePicked[ left] = this.choicePicked[right];
        this.choicePicked[right] = swap;

        this.energy2++;
    }

    public final void paintChoice( final PaintContext context, final int choice )
    {
        drawSprite( context, 1896,
                this.SPRITE_COORDS[choice][0], this.SPRITE_COORDS[choice][1]
            );
    }

    public final void paintWheel( final PaintContext context )
    {
        // damage / hitCount is how far the current step has run, drawn as 0 to 25 pixels. Example:
        // 125 of 250 ms gives 12, so the two items, 25 pixels apart, both show partly through the
        // 49x28 clip.
        final int offset = 25 * this.damage / this.hitCount;
        final int current = this.pageBase % this.order.length;
        int next = current + 1;if( next >= this.order.length )
        {  next = 0;
        }

        final int savedX = context.getClipX();
        final int savedY = context.getClipY();
        final int savedWidth = context.clipWidth;
        final int savedHeight = context.clipHeight;

        context.clipRect( 134, 113, 49, 28 );

        drawSprite( context,
                this.itemDefs[ this.order[ current ]][3],
                158, 125 - offset
            );
        drawSprite( context,
                this.itemDefs[ this.order[ next ]][3],
                158, 150 - offset
            );

        // The caller's clip must be restored, or later drawing stays cut to the wheel window.
        context.setClip(
            savedX, savedY,
            savedWidth, savedHeight );
    }

    public final void readParams( final DataInputStream stream ) throws IOException
    {
        // Each record has a leading int that is skipped, then six ints.
        this.paramData = new int[
            stream.readShort() ][6];
        for( int stage=0; stage<this.paramData.length; stage++ )
        {
            stream.readInt();
            for( int field=0; field<6; field++ )
            {
                this.paramData[ stage ][ field ] = stream.readInt();
            }
        }
    }

    public final void startBonus(
        final int stage, final int limit )
    {
        this.paramRow = this.paramData[
            Math.min( stage, this.paramData.length-1 )
        ];
        // Times in ms become pixels at 32 per paramRow[1] ms. Example: at 1000 ms, the -3000 ms
        // lead-in starts scrollOffset at -96.
        this.frameIndex  = this.paramRow[2]*32 / this.paramRow[1];

        // A positive limit is in seconds. Otherwise the length comes from paramRow[5] periods of
        // paramRow[1] ms.
        if( limit <= 0 )
        {  this.bonus  = this.paramRow[5] * this.paramRow[1];
        }
        else
        {  this.bonus = limit * 1000;
        }
        this.initSlots();

        this.angle = -3000;
        this.scrollOffset = this.angle    * 32/this.paramRow[1];
        this.waveIndex  = 50;
        this.finished = false;
        this.unitCount   = -1;
        this.lastIndex  = -1;

        this.pendingItem = this.findObjectByEntryId( 20 );

        this.pendingItem.setValue(        11, this.bonus - this.angle );
             
        this.player.setValue(   11, this.bonus - this.angle );

        // These flags stay set for the whole bonus and are cleared in finishBonus.
        this.player.flags |= 0x80;        
        this.pendingItem.flags |= 0x200;

        setSoftKeys( 21, 13 );
        this.queueSimple( 3 );

        if( !this.isVisited( this.actionInfo[2][3] ))
        {  this.notifyActionStart( 2 );
        }
    }

    public final void finishBonus( final boolean won )
    {
        setFullRepaint( true );
        this.shapes = null;

        this.pendingItem.setAnimation(      1 );
        this.player.setValue(   1, 1 );

        this.player.flags &= ~0x80;
        this.pendingItem.flags &= ~0x200;

        clearSoftKeys();
        this.popAction();
        this.finishAction( 2, won ? 1 : 0 );
    }

    public final void updateBonus( final int delta )
    {
        if(      !isSoundPlaying( 2 ))
        {  playSound( 2 );
        }

        if(      isKeyPressed( -7 ))
        {
            this.finishBonus( false );
            return;
        }
        else if( wasKeyPressed( -6 ))
        {  this.notifyActionStart(        2 );
        }

        if( this.finished )
        {
            // The bonus counts as won only if waveIndex, starting at 50, is still above 0.
            this.finishBonus( 0 < this.waveIndex        );
            return;
        }

        this.angle += delta;
        this.scrollOffset    = this.angle*32/this.paramRow[1];

        this.unitCount = this.findActiveSlot();

        // A penalty applies once, when the last seen slot has gone and its state is 0. Resetting
        // lastIndex keeps the same slot from being charged again.
        if( -1 == this.unitCount &&
            -1 != this.lastIndex  )
        {
            if(          0 == this.getSlotState( this.lastIndex ))
            {
                this.waveIndex -= this.paramRow[ 4 ];
                this.lastIndex  = -1;
            }
        }
        if(        -1 != this.unitCount )
        {  this.lastIndex  = this.unitCount;
        }

      this.checkEnd(     );
    }

