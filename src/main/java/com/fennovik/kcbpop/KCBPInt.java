/*
 * Mutable long holder that native calls fill in, as an out-parameter.
 */
package com.fennovik.kcbpop;

public class KCBPInt 
{
	public KCBPInt() {
		super();
		x = 0;
	}
	public long getX()
	{
		return x;
	}
	public void setX(long value)
	{
		x = value;
	}
	public long x;
}
