/*
 * Drives short-lived attack effects whose motion and timing come from rows of effectTable. start
 * copies a row into the fields, mirroring horizontal velocity and acceleration when the owner
 * faces left. update is then called once per frame to move the effect, age it and set hitActive,
 * and it clears alive when the effect expires. render draws the current frame as per-type particle
 * bursts through GfxManager, vertical bars for types 2 and 12, and a sprite when the row names
 * one. Positions are fixed point with 128 units per pixel, while the coordinates passed to
 * addParticle use 64 units per pixel.
 */
import javax.microedition.lcdui.Graphics;

public final class SpecialEffect
{
	/**
	 * With this width every W/176 scale in render equals 1, so effect pixels map one-to-one onto
	 * screen pixels.
	 */
	private static final int SCREEN_PIXEL_WIDTH = 176;
	private static final int SCREEN_PIXEL_HEIGHT = 180;
	
	/**
	 * Row index into effectTable; render also switches on it.
	 */
	public int type;
	/**
	 * Fixed point with 128 units per pixel, since render shifts right by 7; render measures x from
	 * the screen centre.
	 */
	public int posX;
	public int posY;
	public boolean facingRight;				// si es false se invierte la componente X
	public int data;
	public int velX;
	public int velY;
	public int accelX;
	public int accelY;
	// secuencias
	public byte frame;
	public byte lifeFrames;
	public byte mode;
	public boolean hitActive;
	public byte hitStart;
	public byte hitEnd;
	public byte flags;
	public Actor owner;	
	public short yOffset;
	
	/**
	 * Set only by start and cleared by update once the effect expires.
	 */
	public boolean alive = false;
	
	// Columnas: [1] desplazamiento Y del sprite, [4..7] vx, vy, ax, ay, [8] sprite (-1 ninguno), [12] duración en cuadros,
	// [14] modo, [15..16] cuadros activos, [17] flags (bit 0: termina según el estado del dueño)
	public static final int[][] effectTable = {
	{ -22,	-2,		2,		3,		3328,	128,	0,		0,		182,	2,		4,		6,		10, 	0,		1,		0,		100,	0	},//0
	{ -22,	-2,		2,		3,		3328,	128,	0,		0,		182,	2,		4,		12,		10, 	0,		1,		0,		100,	2	},//1
	{ -15,	-200,	15,		20,		0,		0,		0,		0,		-1,		1,		2,		5,		20,		1,		100,	4,		17,		0	},//2
	{ -10,	-30,	20,		10,		768,	0,		64,		0,		-1,		1,		2,		10,		30,		0,		1,		1,		100,	0	},//3
	{ -30,	-120,	20,		-119,	0,		0,		0,		0,		-1,		1,		2,		10,		10,		0,		3,		100,	101,	1	},//4
	{ -30,	-120,	20,		-119,	0,		0,		0,		0,		-1,		0,		1,		10,		0,		0,		3,		100,	101,	0	},//5
	{ -30,	-120,	20,		-119,	0,		0,		0,		0,		-1,		0,		1,		10,		0,		0,		3,		100,	101,	0	},//6
	{ -30,	-120,	20,		-119,	0,		0,		0,		0,		-1,		0,		1,		10,		0,		0,		3,		100,	101,	0	},//7
	{ -20,	-20,	25,		60,		0,		0,		0,		0,		-1,		3,		2,		10,		3,		0,		3,		100,	101,	1	},//8
	{ -15,	-90,	15,		90,		0,		0,		0,		0,		-1,		5,		2,		15,		20,		1,		3,		13,		14,		0	},//9
	{ -6,		-1,		30,		2,		1024,	0,		0,		0,		-1,		5,		2,		15,		30,		1,		1,		0,		30,		0	},//10
	null,	// 11
	{ -15,	-200,	30,		-190,	0,		0,		0,		0,		-1,		1,		1,		7,		20000,	1,		100,	30000,	30001,	0	},//12
		};
	
	/**
	 * Percentages of the bar span aux: render takes the centre bar from index 2 and the side pairs
	 * from indexes 3 and 4.
	 */
	public static int[] barWidths = {10,20,20,20,10};
	/**
	 * Two palettes of five colours; render adds 5 on odd frames, so the bar colours flicker.
	 */
	public static int[] barColors = {0xffff00, 0xffff00, 0xff8000, 0xff0000, 0xff0000, 0xffa000, 0xffa000, 0xff4000, 0xb00000, 0xb00000};
	
	/**
	 * Needs a non-null owner and a non-null row; row 11 is null, so type 11 cannot be started.
	 * Example, type 0 facing left: velX is -3328, or 26 pixels per frame to the left, and velY is
	 * 128, or one pixel per frame along Y.
	 */
	public final void start(byte type, int x, int y, Actor owner)
	{
		/* Si es false se invierte la componente x. */
		facingRight = owner.facingRight;
		
		this.type = type;
		
		velX = facingRight ? effectTable[type][4] : -effectTable[type][4];
		
		velY  = effectTable[type][5];
		
		accelX = facingRight ? effectTable[type][6] : -effectTable[type][6];
		
		accelY  = effectTable[type][7];
		
		posX = x;
		posY = y;
		frame = -1;		
		lifeFrames = (byte)effectTable[type][12];
		mode = (byte)effectTable[type][14];
		hitStart = (byte)effectTable[type][15];
		hitEnd = (byte)effectTable[type][16];
		flags = (byte)effectTable[type][17];
		
		this.owner = owner;
		
		hitActive = false;
		
		yOffset = (short)effectTable[type][1];
		
		alive = true;
	}
	
	/**
	 * Position moves with the old velocity before acceleration is added, so acceleration first
	 * shows in position one call later. Example, type 2: hitStart 4, hitEnd 17 and lifeFrames 20
	 * make hitActive true on frames 4 through 17.
	 */
	public final void update()
	{
		posX += velX;
		posY += velY;
		
		velX += accelX;
		velY += accelY;

		// With lifeFrames 10 (type 0), the eleventh call reaches frame 10 and clears alive. Flag
		// bit 0, set for types 4 and 8, also ends the effect as soon as the owner is DOWN, HURT or
		// KO.
		frame++;
		
		/* Si terminó la secuencia se elimina el ataque. */	
		if( frame >= lifeFrames || ((flags & 1)!=0 && (owner.action == Actor.DOWN || owner.action == Actor.HURT || owner.action == Actor.KO))) 
		{
			alive = false;
		}
		
		/* Activo sólo entre los cuadros de inicio y fin. */
		hitActive = (frame >= hitStart) && (frame <= hitEnd );
	}
	
	/**
	 * Particles are added on every render call, so how many appear follows the repaint rate, not
	 * the update count.
	 */
	public final void render(Graphics g)
	{
		int aux, x, y;

		x = posX >> 7;
		y = posY >> 7;

		switch (this.type)
		{
		case 1:
			// Shift binds looser than plus, so this is (128 + 0..126) << 6; the same value feeds
			// two later arguments.
			aux = 128 + Math.abs(PopupMenu.random.nextInt() % 127) << 6;
			for (int i = 0; i < 2; i++)
			{
				// Particles trail behind the effect by (i+1)*(velX>>8) pixels, which is 13 and 26
				// for a velX of 3328, on the side opposite its facing.
				GfxManager.addParticle(5, x  + (facingRight ? -((i + 1) * (velX >> 8)) : (i + 1) * (-velX >> 8))  << 6, (y + 1 + Camera.offsetY) << 6 , facingRight ? -(1 + Math.abs(PopupMenu.random.nextInt() % 2) << 6) : (1 + Math.abs(PopupMenu.random.nextInt() % 2)) << 6, (PopupMenu.random.nextInt() % 2) << 6, 0, 0, 448, 64, -64, 0, aux, aux,
				16320, -1280, -1280, 0, -1);
			}
			break;
		case 2:
		case 12:
			// aux is the bar span in pixels: 5, 6, 9 and 14 over frames 0 to 3, then 25-29 on even
			// frames and 40-44 on odd ones, and 9 then 6 over the last two frames.
			if( frame < 4 )
				aux=( 5+frame*frame)*SCREEN_PIXEL_WIDTH/176;
			else if( frame>lifeFrames-3)
				aux=( 5+((frame-lifeFrames)*(frame-lifeFrames)))*SCREEN_PIXEL_WIDTH/176;
			else
				aux=( (frame&1)==0?25+Math.abs(PopupMenu.random.nextInt()%5): 40+Math.abs(PopupMenu.random.nextInt()%5) )*SCREEN_PIXEL_WIDTH/176; 
			
			// On the final frame, 11 particles are spread along a column at i twelfths of y+180,
			// plus random jitter.
			if( frame == lifeFrames-1 )
			{
				for( int i=1; i< 12; i++ )
					GfxManager.addParticle( 8, x<<6, (-((y+180)*i/12)-PopupMenu.random.nextInt()%((y+180)/12))<<6 , 0, -256, 0, 32, 64, 576, 0, -64, 16320, 12800, 0, 0, -1280,0,-1);
			}
			else if( frame>2 )for( int i=0; i< 6; i++ ) //establezco la "cola"
			{
				// The offset stays within half the span on either side, and the x velocity
				// offset/6 pushes each particle outward in the same direction.
				int offset=PopupMenu.random.nextInt()%(aux>>1);
				GfxManager.addParticle( 8, (x+offset)<<6,(y-2+PopupMenu.random.nextInt()%3+Camera.offsetY)<<6, (offset/6)<<6, -256, 0, 0, 192, 192, -16, -16, 16320, 192+PopupMenu.random.nextInt()%64 <<6, 0, 0, -320,0,-1);
			}

			// barras verticales alrededor del efecto
			int c=0,j=2;
			// The loop runs three times, drawing the centre bar, then each right bar, and on the
			// next pass its left mirror in the same colour. Example, aux 40: a centre bar 8 wide
			// over -4..4, 8-wide bars over 4..12 and -12..-4, and 4-wide bars over 12..16 and
			// -16..-12.
			int rect_width=aux*barWidths[2]/100, aux2=rect_width>>1;
			
			g.setColor( barColors[0+5*(frame&1)] );
				
			for( int i=0; i< ((barWidths.length+1)/2); i++ )
			{			
				// Each bar runs from the top of the screen down to the screen height plus the
				// camera's vertical offset.
				g.fillRect( x*SCREEN_PIXEL_WIDTH/176+SCREEN_PIXEL_WIDTH/2+Camera.offsetX -aux2, 0, rect_width, SCREEN_PIXEL_HEIGHT+Camera.offsetY  );
				
				if( j< 4)
				{
					rect_width=aux*barWidths[++j]/100;					
					g.setColor( barColors[c+5*(frame&1)+2 ] );
					g.fillRect( x*SCREEN_PIXEL_WIDTH/176+SCREEN_PIXEL_WIDTH/2+Camera.offsetX  +aux2, 0, rect_width, SCREEN_PIXEL_HEIGHT+Camera.offsetY  );	
				}
				aux2+=rect_width;
				c+=2;
			}
			
			break;
		case 3:
			if( ((frame % (1)) == 0 ) )
			{
				// Six particles per call rise from around the effect, and their x velocity follows
				// the facing.
				for( int i=0; i< 6; i++ )//establezco la "cola"
					GfxManager.addParticle( 10, ( x + PopupMenu.random.nextInt()%3)<<6, (y-3+PopupMenu.random.nextInt()%3)<<6, 
																	facingRight ? (PopupMenu.random.nextInt()%4)<<5 : -(PopupMenu.random.nextInt()%4)<<5, -( 5+Math.abs(PopupMenu.random.nextInt()%5)<<6), 
																			0, 64, 192, 192, -16, -16, 16320, 192+PopupMenu.random.nextInt()%64 <<6, 0, 0, -320,0,-1);
			}

			break;
		case 4:
			// Four particles per call, with the sign of the horizontal velocity chosen by facing.
			for( int i=0; i< 4; i++ )
				GfxManager.addParticle( 6, (x+PopupMenu.random.nextInt()%4)<<6,(y-3+PopupMenu.random.nextInt()%4)<<6, facingRight ? -(-16-Math.abs(PopupMenu.random.nextInt()%3)<<5): -16-Math.abs(PopupMenu.random.nextInt()%3)<<5,
						0, facingRight ? -((Math.abs(PopupMenu.random.nextInt()%2 ))<<5) :((Math.abs(PopupMenu.random.nextInt()%2 ))<<5), -1-Math.abs(PopupMenu.random.nextInt()%3)<<5, 192, 192, -16, -16, 16320, 192+PopupMenu.random.nextInt()%64 <<6, 0, 0, -320,0,i<2?0:-1);
				
			break;
		case 5:
			for( int i=0; i< 5; i++ )
			{				
				GfxManager.addParticle( 6, (x+PopupMenu.random.nextInt()%4)<<6,(y-3+PopupMenu.random.nextInt()%4)<<6, facingRight ? -6-Math.abs(PopupMenu.random.nextInt()%3)<<5:-(-6-Math.abs(PopupMenu.random.nextInt()%3))<<5, -2-Math.abs(PopupMenu.random.nextInt()%3)<<6,
																							0	, 0, 192, 192, -16, -16, 16320, 16320, 16320, -1280,-1280,-1280,-1);
			}
			break;
		case 6:
			for( int i=0; i< 5; i++ )
			{
				GfxManager.addParticle( 6, (x+PopupMenu.random.nextInt()%4)<<6,(y-i*3)<<6, facingRight ? 256 : -256, -(i)<<6, 0, 0, 192, 192, -16, -16, 16320, 192+PopupMenu.random.nextInt()%64 <<6, 0, 0, -320,0,-1);
				GfxManager.addParticle( 6, (x+PopupMenu.random.nextInt()%4)<<6,(y-i -i*3)<<6, facingRight ? 256 : -256, -(i)<<6, 0, 0, 192, 192, -16, -16, 16320, 64+PopupMenu.random.nextInt()%64 <<6, 0, 0, 0,0,-1);
			}
			break;
		case 7:
			for( int i=0; i< 5; i++ )
			{				
				GfxManager.addParticle( 6, (x-PopupMenu.random.nextInt()%4)<<6,(y-3+PopupMenu.random.nextInt()%4)<<6, facingRight ? -(6-Math.abs(PopupMenu.random.nextInt()%3))<<5:(6-Math.abs(PopupMenu.random.nextInt()%3))<<5, -2-Math.abs(PopupMenu.random.nextInt()%3)<<6,
																							0	, 0, 192, 192, -16, -16, 16320, 16320, 16320, -1280,-1280,-1280,-1);
			}
			break;
		case 8:
			for( int i=0; i< 5; i++ )
			{				
				GfxManager.addParticle( 6, (x+(facingRight ? -3+6*i+PopupMenu.random.nextInt()%4 : -(3+6*i+PopupMenu.random.nextInt()%4) ) )<<6, (y-PopupMenu.random.nextInt()%2) <<6, 
																			 facingRight ? -(-i*2-Math.abs(PopupMenu.random.nextInt()%3)<<6) : -(i*2 +Math.abs(PopupMenu.random.nextInt()%3)<<6),
																			 (PopupMenu.random.nextInt()%4)<<6 	, facingRight? -(1+Math.abs(PopupMenu.random.nextInt()%2))<<4:(1+Math.abs(PopupMenu.random.nextInt()%2))<<4, 
																			 	0	, 192, 192, -16, -16, 13440, 13440, 15040, -640,-640,0,-1);
				GfxManager.addParticle( 6, (x+(facingRight ? -(-1+PopupMenu.random.nextInt()%2) : -1+PopupMenu.random.nextInt()%2)   )<<6, (y-PopupMenu.random.nextInt()%2) <<6, 
						facingRight ? -(1+Math.abs(PopupMenu.random.nextInt()%2))<<5:(1+Math.abs(PopupMenu.random.nextInt()%2))<<5,
						3*(PopupMenu.random.nextInt()%4)<<6 	, facingRight ? -(1+Math.abs(PopupMenu.random.nextInt()%2))<<5:(1+Math.abs(PopupMenu.random.nextInt()%2))<<5,
						0	, 128, 128, -16, -16, 14720, 14720, 16320, -640,-640,-640,-1);
			}			
			break;			
		case 9:
			// Frame 0 adds one particle of kind 25, frames 0 to 11 add two per call, and frame 12
			// adds a burst of ten that rise faster.
			if (frame == 0)
			{
				GfxManager.addParticle( 25, x<<6, y<<6, 0, 0, 0 , 0, 128, 128, -16, -16, 16320, 0, 0, -640, 0, 0, 1);
			}
			
			if (frame < 12)
			{
				for (int i = 0; i < 2; i++)
				{
					GfxManager.addParticle( 6, (x-PopupMenu.random.nextInt()%4)<<6,
																	(y-3+PopupMenu.random.nextInt()%4)<<6, 
																	(PopupMenu.random.nextInt()%6)<<5, 
																	-(1+Math.abs(PopupMenu.random.nextInt()%3))<<6, 
																	0, 0, 192, 192, -16, -16, 16320, 0, 0, -1280, 0, 0, -1);
				}
			}
			else if (frame == 12)
			{
				for( int i=0; i< 10; i++ )
				{				
					GfxManager.addParticle( 10, (x-PopupMenu.random.nextInt()%4)<<6,(y-3+PopupMenu.random.nextInt()%4)<<6, 
									(PopupMenu.random.nextInt()%14)<<5, -(7+Math.abs(PopupMenu.random.nextInt()%4))<<6, 0, 128, 192, 192, -8, -8, 16320, 0, 0, -320, 0, 0, -1);
							
				}
			}
			break;
			
		case 10:
			
			// Five kind-6 particles are thrown backward from the facing and eight kind-4 particles
			// forward.
			for( int i=0; i< 5; i++ )
				GfxManager.addParticle( 6, (x+PopupMenu.random.nextInt()%4)<<6,(y-PopupMenu.random.nextInt()%2)<<6, facingRight ? -(2+Math.abs(PopupMenu.random.nextInt()%3))<<6:(2+Math.abs(PopupMenu.random.nextInt()%3))<<6,
						0, facingRight ? 32:-32, 0, 192, 192, -16, -16, 14080, 11520, 0, 0,-1280,0,-1);

 
			for( int i=0; i< 8; i++ )
				GfxManager.addParticle( 4, (x+PopupMenu.random.nextInt()%4)<<6,(y-PopupMenu.random.nextInt()%2)<<6, facingRight ? -(-1-Math.abs(PopupMenu.random.nextInt()%2))<<6:(-1-Math.abs(PopupMenu.random.nextInt()%2))<<6,
						(PopupMenu.random.nextInt()%5)<<6, facingRight ? 32:-32, 0, 192, 192, -32, -32, 16320, 16320, 0, 0,-640,0,-1);

			break;
		default:
			break;
		}

        // Column 8 names the sprite, and -1 or any value from 1024 up draws none. Mode 2 mirrors
        // it when facing left, and adding yOffset and 180 measures y up from the bottom of the
        // screen.
        if( effectTable[type][ 8 ] != -1 && effectTable[type][ 8 ]<1024 )
        	GfxManager.drawSprite( effectTable[type][ 8 ], x*SCREEN_PIXEL_WIDTH/176+SCREEN_PIXEL_WIDTH/2+Camera.offsetX, y*SCREEN_PIXEL_WIDTH/176+ (yOffset*SCREEN_PIXEL_WIDTH/176) + Camera.offsetY + SCREEN_PIXEL_HEIGHT,0,facingRight ? 0 : 2);
	}
}
