import javax.microedition.lcdui.Graphics;

/**
 * The stage of one lane: its scrolling background layers and the fighters on it. offsetX and
 * offsetY are where LevelController points the view; everything drawn on the stage adds them.
 */
public final class Camera
{
	/**
	 * The live stage; the constructor sets it and LevelController releases it between lanes.
	 */
	public static Camera current;

	public static int offsetX;
	public static int offsetY;

	/**
	 * Rows of stageParams: {sprite id, scroll percent against offsetX, flag, y, unused}, drawn
	 * from the first (farthest) to the last.
	 */
	public short[][] layers;

	/**
	 * The x of the layer images that lies at the stage centre, and whether the layers repeat
	 * across the screen.
	 */
	public int originX;
	public boolean wrap;

	public Actor[] actors = new Actor[2];
	public int actorCount;

	public Camera()
	{
		current = this;
	}

	public void setLayers( short[][] params )
	{
		layers = params;
	}

	/**
	 * The layer rows carry their own heights, so y is not used here.
	 */
	public void setOrigin( short x, short y, boolean wrap )
	{
		originX = x;
		this.wrap = wrap;
	}

	/**
	 * Both fighters share layer 0, and LevelController paints them itself after the stage.
	 */
	public void addActor( Actor actor, byte layer )
	{
		if ( actorCount < actors.length )
			actors[ actorCount++ ] = actor;
	}

	public void update( int frame )
	{
		for ( int i = 0; i < actorCount; i++ )
			actors[ i ].update( frame );
	}

	/**
	 * Judges the attacks of this frame once every fighter has moved.
	 */
	public void postUpdate()
	{
		for ( int i = 0; i < actorCount; i++ )
			actors[ i ].strike();
	}

	/**
	 * Keeps each fighter between LevelController.stageMinX and stageMaxX, facing the other one.
	 */
	public void lateUpdate()
	{
		for ( int i = 0; i < actorCount; i++ )
		{
			Actor a = actors[ i ];

			if ( a.posX < LevelController.stageMinX )
				a.posX = LevelController.stageMinX;
			else if ( a.posX > LevelController.stageMaxX )
				a.posX = LevelController.stageMaxX;

			if ( a.target != null && a.target.posX != a.posX )
				a.facingRight = a.target.posX > a.posX;
		}
	}

	public void paint( Graphics g, int frame )
	{
		for ( int i = 0; i < layers.length; i++ )
		{
			short[] layer = layers[ i ];
			int w = GfxManager.frameWidths[ GfxManager.spriteDefs[ layer[ 0 ] ][ 0 ] ][ 0 ];
			int x = 88 - originX + offsetX * layer[ 1 ] / 100;
			int y = layer[ 3 ] + offsetY * layer[ 1 ] / 100;

			// A repeating layer starts at or left of the screen edge and is drawn until it covers
			// the screen.
			if ( wrap && w > 0 )
			{
				x %= w;
				if ( x > 0 )
					x -= w;
			}

			do
			{
				GfxManager.drawSprite( layer[ 0 ], x, y, 0, 0 );
				x += w;
			}
			while ( wrap && w > 0 && x < 176 );
		}

		GfxManager.drawParticles( g );
	}

	public void release()
	{
		for ( int i = 0; i < actorCount; i++ )
			actors[ i ] = null;

		actorCount = 0;
		GfxManager.resetParticles();
	}
}
