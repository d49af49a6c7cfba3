package com.renravia.cameralive.core;

/**
 * Fixed pool of equal-size arrays; a null slot means that buffer is lent out.
 */
public class BufferBridge {
private int bufferSize=0;
private int bufferCount=0;
public byte[][] buffers;
public BufferBridge(int bufferSize, int bufferCount) throws Exception { //bufferSize,单个buffer大小；bufferCount，池子有多少个这样的buffer
	// Both size and count must be positive.
	if(bufferSize<=0||bufferCount<=0)
	{
		throw new Exception();
	}
	this.bufferSize=bufferSize;
	this.bufferCount=bufferCount;
	buffers=new byte[this.bufferCount][this.bufferSize];
}
	
	/**
	 * Takes the first buffer left in the pool, or null if none is left.
	 */
	public byte[] getBuffer()
	{
		for(int i=0;i<bufferCount;i++)
		{
			if(buffers[i]!=null)
			{
				byte[] ret=buffers[i];
				buffers[i]=null;
				return ret;
			}
		}
		return null;
	}
	
	/**
	 * Puts a buffer back into the first empty slot; returns 0 if the pool is full.
	 */
	public int releaseBuffer(byte[] buffer)
	{
		for(int i=0;i<bufferCount;i++)
		{
			if(buffers[i]==null)
			{
				// No size check is made, so only arrays taken from getBuffer should come back.
				buffers[i]=buffer;
				return 1;
			}
		}
		return 0;
	}
}
