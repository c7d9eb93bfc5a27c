/*
 * Turns a string into uppercase hex text: parseAscii takes the bytes in the platform default
 * charset and appends each byte's digits unpadded and unseparated, so byte 10 gives "A", not "0A",
 * and 'A' (65) gives "41".
 */
package com.lanratra.ibraceletplus.rtco.utils;

public class StringToAscii
{
	private static String toHexUtil( int n )
	{
		String rt = "";
	
		switch( n )
		{
		case 10:
			rt += "A";
			break;
		case 11:
			rt += "B";
			break;
		case 12:
			rt += "C";
			break;
		case 13:
			rt += "D";
			break;
		case 14:
			rt += "E";
			break;
		case 15:
			rt += "F";
			break;
		default:
			rt += n;
			break;	
		}
		
		return rt;
	}
	
	public static String toHex( int n )
	{
		StringBuilder sb = new StringBuilder();
			String s;
			if( n / 16 == 0 )
			{
				s = toHexUtil( n );
			}
			else
			{
				String t = toHex( n / 16 );
				int m = n % 16;
				sb.append( t ).append( toHexUtil( m ) );
				s = sb.toString();
			}

		return s;
	}
	
	public static  String parseAscii(String str)
	{ 
		
			StringBuilder sb = new StringBuilder();
			byte[] bs = str.getBytes();
			for( int i = 0; i < bs.length; i++ ) {
				// Masking with 0xff maps signed bytes to 0 to 255, so byte -1 yields "FF".
				sb.append( toHex( bs[i] & 0xff ) );
			}
		
			return sb.toString() ;
	}
}
