/*
 * Base class for the modes Main switches between; every hook is an empty default.
 */
import javax.microedition.lcdui.Graphics;

abstract public class GameMode
{
	public GameMode()	
	{}
	public void	enter()		
	{}
	public void	update()	
	{}
	public void exit()		
	{}
	public void paint(Graphics  g)	
	{}
	public void handleKeys()		
	{}
}
