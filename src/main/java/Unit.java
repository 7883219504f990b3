/**
 * Base of what moves on the stage. LevelController updates its grid of units and reads height to
 * place the camera.
 */
public abstract class Unit
{
	/**
	 * Vertical offset from the ground line in pixels, negative above it, so the camera's
	 * -height / 4 moves the view up with a jump.
	 */
	public int height;

	public abstract void update( int frame );
}
