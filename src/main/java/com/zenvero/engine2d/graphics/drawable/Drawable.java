/*
 * Base for drawables that share one direct, native-order buffer of vertex data, which is handed
 * out in byte ranges by a first-fit allocator. AllocateMemory and FreeMemory keep a list of used
 * ranges ordered by start offset and walk it with one shared static iterator, so their calls must
 * not overlap.
 */
package com.zenvero.engine2d.graphics.drawable;

import com.zenvero.container.PooledDoubleLinkedList;
import com.zenvero.engine2d.math.Transform;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

/**
 * Abstract class for drawable entities
 */
public abstract class Drawable {
	private static final int BUFFER_SIZE = 131072; // Size of mBuffer in bytes
	
	private static final BlockList mBlockList = new BlockList();
	private static final PooledDoubleLinkedList<Block>.Iterator mIterator = mBlockList.new Iterator();
	
	protected static final ByteBuffer mBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE).order(ByteOrder.nativeOrder());
	
	public String name;
	public float width;
	public float height;
	
	public abstract void release();
	public abstract void draw(Transform world, GL10 g);
	
	private static final class Block {
		public int start;
		public int length;
	}

	private static final class BlockList extends PooledDoubleLinkedList<Block> {
		public BlockList() {
			super(100, 50, null);
		}
		
		@Override
		protected Block createElement(Object elementContext) {
			return new Block();
		}
		/**
		 * Pooled blocks need no reset because AllocateMemory writes both fields of every block it
		 * hands out.
		 */
		@Override
		protected void clearElement(Block obj, Object elementContext) {}
		@Override
		protected void destroyElement(Block obj, Object elementContext) {}
	}
	
	
	public static void SetGLArrays(GL10 g) {
		// Each pointer call reads from the buffer's current position, so the position is set
		// before every call; 16 is the byte stride per vertex.
		mBuffer.position(8);
		g.glTexCoordPointer(2, GL10.GL_FLOAT, 16, mBuffer);
		
		mBuffer.position(8);
		g.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 16, mBuffer);
		
		mBuffer.position(0);
		g.glVertexPointer(2, GL10.GL_FLOAT, 16, mBuffer);
	}
	
	
	/**
	 * Allocates memory from mBuffer.
	 * 
	 * @return offset
	 */
	protected static int AllocateMemory(int size) {
		int offset = 0;
		Block block = mIterator.first();
		while (block != null) {
			// The gap before this block is too small, so the search moves past it; e.g. with
			// blocks 0+64 and 128+32, a request of 32 skips the first block and takes offset 64.
			if ((block.start - offset) < size) {
				offset = block.start + block.length;
				block = mIterator.next();
			} else {
				// Insert an allocation block into the list
				block = mIterator.insert();
				block.start = offset;
				block.length = size;
				
				return offset;
			}
		}
		
		// Overflow?
		if ((offset + size) > BUFFER_SIZE) {
			// Only an append past the last block is checked, since any gap that is found lies
			// inside the buffer.
			throw new OutOfMemoryError("Drawable: Cannot allocate requested memory buffer");
		}

		// Append a new allocation block
		block = mBlockList.push_back();
		block.start = offset;
		block.length = size;
		
		return offset;
	}
	
	
	/**
	 * Frees memory allocated from mBuffer
	 * 
	 * @param offset The offset of the memory to be freed.
	 */
	protected static void FreeMemory(int offset) {
		Block block = mIterator.first();
		while (block != null) {
			// Only an exact start offset matches, so freeing an offset twice, or one inside a
			// block, throws.
			if (block.start == offset) {
				// Free the block
				mIterator.remove();
				return;
			}
			
			block = mIterator.next();
		}
		
		throw new IllegalArgumentException("Drawable: Invalid ptr argument");
	}
}
