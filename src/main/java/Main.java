import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable
{
	public static final byte	DELAY_DEFECTO	= 50;
	public static byte			DELAY			= DELAY_DEFECTO;
	
	public static int			ms_iFrameVirtual	= 0;
	public static int			ms_iFrame, ms_iFrameTicks, ms_iFrameRemainder;
	public static long			ms_lStartTime;
	public static long			currentTime;
	public static long			tickBaseTime;
	public static final int		MILLISPERTICK	= 83;
	public static final int		MAX_FRAMETIME	= 1500;
	public static long			ms_lTickTime;
	public static int			ms_iSecondFPS;
	public static int			ms_iFPS;
	public static int			ms_iSeconds;
	
	public static Main			ms_Main;
	public static Display		display;
	
	public static boolean		ms_iAutopauseAvailable	= false;
	public static boolean		ms_bPausado, ms_bRequestPause, ms_bRequestUnpause, ms_bMidletStarted;
	
	public static boolean		stopRequested			= false;
	
	public static boolean		resourcesLoaded			= false;
	
	/** Imágenes de cada idioma */
	public static String[]		languageImages	= { "/en.png", "/es.png" };
	
	/** Tablas de textos de cada idioma */
	public static String[]		languageFiles	= { "/en", "/es" };
	
	// estáticas
	public static final String	GAME_NAME	= "TYPHON_FIGHTERS";
	
	/** Textos del idioma elegido; hasta cargar su tabla, los nombres de los idiomas */
	public static String[]		strings	= {
			"ENGLISH",
			"ESPAÑOL",
			"", "", ""		};
	
	public Main()
	{
		ms_Main = this;
		ms_bPausado = false;
		ms_bRequestPause = false;
		ms_iFrame = 0;
		ms_bMidletStarted = false;
		
		/** Instancio el GameCanvas */
		new GameCanvas();
	}
	
	public void startApp()
	{
		// startApp runs again after a resume; only the first call sets up the display and thread,
		// later calls just request unpause.
		if (ms_bMidletStarted == false)
		{
			ms_bMidletStarted = true;
			display = Display.getDisplay(this);
			
			display.setCurrent(GameCanvas.instance);
			
			// The first mode is queued before the loop thread starts, so the loop finds it on its
			// first pass.
			StartMode(new PopupMenu(2));
			/** Arranca el hilo principal que maneja los modos */
			(new Thread(this)).start();
		}
		else
		{
			requestUnpause();
		}
	}
	
	public void pauseApp()
	{}
	
	public void destroyApp(boolean arg0)
	{}
	
	public static void quit()
	{
		try
		{
			GameCanvas.shutdown();
			ms_Main.destroyApp(true);
			(ms_Main).notifyDestroyed();
			ms_Main = null;
		}
		catch (Exception e)
		{}
	}
	
	public static GameMode[]	pendingModes	= new GameMode[4];	// modos a los que hay que cambiar
	public static byte			pendingModeCount= 0;
	public static boolean		modesApplied;						// flag para saber si se han aplicado los modos
																	// solicitados
	
	public static GameMode		currentMode;						// referencia hacia al modo actual
	public static Object		modeLock		= new Object();
	
	// Cambio a todos los modos solicitados
	public static void InitModoSincrono()
	{
		synchronized (modeLock)
		{
			if (pendingModeCount > 0)
			{
				for (int i = 0; i < pendingModeCount; i++)
				{
					// y creo el nuevo modo de juego	
					if (currentMode != null)
						currentMode.exit();
					
					// The old mode is dropped before the collection so its memory can be reclaimed
					// before the next mode allocates.
					currentMode = null;
					System.gc();
					Runtime.getRuntime().gc();
					
					currentMode = pendingModes[i];
					currentMode.enter();
				}
				pendingModeCount = 0;
				modesApplied = true;
			}
		}
	}
	
	// Solicitud de cambio de modo
	public static void StartMode(GameMode mode)
	{
		synchronized (modeLock)
		{
			System.gc();
			Runtime.getRuntime().gc();
			
			modesApplied = false;
			// Only four requests fit; a fifth before the loop drains them throws
			// ArrayIndexOutOfBoundsException.
			pendingModes[pendingModeCount++] = mode;
		}
	}
	
	public void run()
	{
		ms_iFrameTicks = 1;
		ms_lStartTime = tickBaseTime = System.currentTimeMillis();
		
		try
		{
			while (!stopRequested)
			{
				/** Pregunta si se solicita pausar */
				if (ms_bRequestPause)
				{
					ms_bPausado = true;
					ms_bRequestPause = false;
				}
				
				/** Pregunta si se solicita despausar */
				if (ms_bRequestUnpause)
				{
					ms_bPausado = false;
					ms_bRequestUnpause = false;
				}
				
				/** Inicia todos los modos en espera */
				InitModoSincrono();
				/** Si no está pausado, actúa sobre el modo */
				if (!ms_bPausado)
				{
					if (currentMode != null)
					{
						try
						{
							// An exception from one update is swallowed so a single bad frame does
							// not end the loop.
							currentMode.update();
						}
						catch (Exception e)
						{}
					}
					
					ms_iFrame++;
					
					GameCanvas.instance.repaint();
					GameCanvas.instance.serviceRepaints();
				}
				ms_iFrameVirtual++;
				/** Pregunta la cantidad de ticks ha pasado desde el comienzo hasta el momento */
				currentTime = System.currentTimeMillis();
				// Whole 83 ms ticks elapsed since tickBaseTime; e.g. 200 ms gives 2 ticks, and the
				// 34 ms remainder carries over because only 166 ms is added to tickBaseTime below.
				ms_iFrameTicks = (int) ((currentTime - tickBaseTime) / MILLISPERTICK);
				// A frame shorter than one tick busy-waits until a full tick has passed, so
				// ms_iFrameTicks is at least 1 and tickBaseTime never runs ahead of the clock.
				if (ms_iFrameTicks <= 0)
				{
					ms_iFrameTicks = 1;
					while ((ms_lTickTime = System.currentTimeMillis() - tickBaseTime) < MILLISPERTICK)
					{}
				}
				try
				{
					Thread.sleep(5);
				}
				catch (InterruptedException e)
				{}
				
				// Advancing by whole ticks instead of resetting to currentTime keeps the
				// fractional remainder, so the long-run rate stays at one tick per 83 ms.
				tickBaseTime += ms_iFrameTicks * MILLISPERTICK;
				
			} // while( !stopRequested )
			
		}
		catch (Exception e)
		{}
		
		// Leaving the loop, by stop request or an uncaught exception, ends the MIDlet.
		quit();
	}
	
	public static void requestUnpause()
	{
		ms_bRequestUnpause = true;
	}
	
	public static byte[]	dataBuffer	= new byte[3400];
	
	/**
	 * Fills dataBuffer from offset 0 with the resource bytes after seekPos; at most 3400 bytes are
	 * kept. A totalResources of -1 reads to end of stream; otherwise reading stops once a single
	 * read returns at least that many bytes. Returns false on any exception.
	 */
	public static boolean readResource(String name, int seekPos, int totalResources)
	{
		DataInputStream dis = null;
		int c = 0, total = 0;
		boolean bSuceeded = true;
		try
		{
			dis = new DataInputStream(ms_Main.getClass().getResourceAsStream(name));
			dis.skip(seekPos);
			while (total < dataBuffer.length && (c = dis.read(dataBuffer, total, dataBuffer.length - total)) >= 0)
			{
				total += c;
				if (totalResources != -1 && c >= totalResources)
					break;
			}
			dis.close();
		}
		catch (Exception e)
		{
			try
			{
				if (dis != null)
					dis.close();
			}
			catch (Exception ee)
			{}
			
			bSuceeded = false;
		}
		
		return bSuceeded;
	}
	
	/**
	 * Each row is a two-byte big-endian length and then that many bytes, each taken as one char
	 * from 0 to 255; e.g. 00 03 41 42 43 gives "ABC". Reading past the buffer leaves the remaining
	 * rows null.
	 */
	public static String[] readStringTable(int totalRows)
	{
		String ret[] = null;
		int c = 0;
		try
		{
			ret = new String[totalRows];
			for (int i = 0; i < totalRows; i++)
			{
				// longitud de la cadena en dos bytes, el más significativo primero
				int highByte = dataBuffer[c] & 255;
				int length = ((dataBuffer[c + 1] & 255) | (highByte << 8));
				
				c += 2;
				StringBuffer bb = new StringBuffer(length);
				
				for (int j = 0; j < length; j++)
				{
					bb.append((char) (dataBuffer[c] >= 0 ? dataBuffer[c] : 256 + dataBuffer[c]));
					c += 1;
				}
				ret[i] = new String(bb);
			}
		}
		catch (Exception e)
		{}
		return ret;
	}
	
	/**
	 * Returns null when the resource cannot be read.
	 */
	public static String[] Load1DStringArray(String file, int cant, int seekposition, int resources)
	{
		String[] ret = null;
		if (readResource(file, seekposition, resources))
			ret = readStringTable(cant);
		return ret;
	}
}
