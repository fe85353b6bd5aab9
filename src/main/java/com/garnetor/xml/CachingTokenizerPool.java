/*
 * Keeps CachingTokenizer instances in a shared ObjectPool, created by a nested factory.
 * getTokenizer hands one out, and callers must call init() on it before use.
 */
package com.garnetor.xml;

import com.garnetor.util.ObjectPool;
import com.garnetor.util.Pool;

/**
 * Pool of reusable caching tokenizers.
 */
public abstract class CachingTokenizerPool
{
    static Pool pool =  new ObjectPool();

    static
    {
        pool.init(new CachingTokenizerFactory(), 10);
    }

    public static CachingTokenizer getTokenizer ()
    {
        return(CachingTokenizer) pool.get();
    }

    public static void releaseTokenizer(CachingTokenizer tokenizer)
    {
        // Cached and current tokens go back to TokenPool before the tokenizer itself is pooled.
        tokenizer.releaseCache();
        pool.release(tokenizer);
    }

    static class CachingTokenizerFactory
        implements Pool.Factory
    {
        public Object getNewInstance ()
        {
            return new CachingTokenizer();
        }
    }
}
