package game;

/**
 * Lookup tables for fixed-point trig calculations.
 */
public final class Trig
{
	// lookup tables for trig functions, in steps of 5 degrees
	public static int[] sinTable = {
		0, 871, 1736, 2588, 3420, 4226, 5000, 5735, 6428, 7071, 7660, 8192, 8660, 9060, 9397, 9659, 9848, 9962, 10000
	};
	
	public static int[] cosTable = {
		10000, 9962, 9848, 9659, 9397, 9060, 8660, 8192, 7660, 7071, 6428, 5735, 5000, 4226, 3420, 2588, 1736, 871, 0
	};
	
	static
	{
		int[] tanTable = {
			0, 875, 1763, 2679, 3640, 4663, 5774, 7002, 8390, 10000, 11918, 14281, 17321, 21445, 27475, 37321, 56713, 114301, 65536
		}; // the last entry stands in for infinity
	}
	
	
	// normalizes the angle to be between 0 and 359
	private static int normalizeAngle(int angle)
	{
		if(angle < 0)
		{
			while(angle < 0)
			{
				angle += 360;
			}
			return angle;
		}
		if(angle >= 360)
		{
			while(angle >= 360)
			{
				angle -= 360;
			}
			return angle;
		}
		return angle;
	}
	
	
	// returns the sine of an angle multiplied by 10000
	public static int sin(int angle)
	{
		if((angle = normalizeAngle(angle)) >= 0 && angle <= 90)
		{
			// Adding 2 before dividing by 5 rounds to the nearest table step, so 47 degrees reads
			// entry 9, which is 45 degrees.
			return sinTable[(angle + 2) / 5];
		}
		if(angle > 90 && angle <= 180)
		{
			// Other quadrants reuse the 0 to 90 table by symmetry and only flip the sign.
			return sinTable[(180 - angle + 2) / 5];
		}
		if(angle > 180 && angle <= 270)
		{
			return -sinTable[(angle - 180 + 2) / 5];
		}
		if(angle > 270 && angle < 360)
		{
			return -sinTable[(360 - angle + 2) / 5];
		}
		return -1;
	}
	
	
	// returns the cosine of an angle multiplied by 10000
	private static int cos(int angle)
	{
		if((angle = normalizeAngle(angle)) >= 0 && angle <= 90)
		{
			return cosTable[(angle + 2) / 5];
		}
		if(angle > 90 && angle <= 180)
		{
			return -cosTable[(180 - angle + 2) / 5];
		}
		if(angle > 180 && angle <= 270)
		{
			return -cosTable[(angle - 180 + 2) / 5];
		}
		if(angle > 270 && angle <= 360)
		{
			return cosTable[(360 - angle + 2) / 5];
		}
		return -1;
	}
	
	
	// given a radius and an angle, returns a new point
	public static int[] offsetPoint(int x, int y, int angle, int radius)
	{
		int[] point = new int[2];
		
		// Adding 5000 (or -5000 below zero) rounds to the nearest pixel, so radius 10 at 30 degrees
		// gives (50000 + 5000) / 10000 = 5, and at 210 degrees (-50000 - 5000) / 10000 = -5.
		int dx = radius * sin(angle), dy = radius * cos(angle);
		point[0] = x + (dx + (dx < 0 ? -5000 : 5000)) / 10000;
		// Subtracting the cosine makes angle 0 point up the screen, where y grows downward.
		point[1] = y - (dy + (dy < 0 ? -5000 : 5000)) / 10000;
		
		return point;
	}
}
