/*
 * Shares one static pool of ReaderTokenizer objects. Callers take one with getReaderTokenizer and
 * return it with releaseReaderTokenizer, while the nested factory supplies new instances built
 * with the no-argument constructor.
 */
package com.garnetor.xml;

import com.garnetor.util.ObjectPool;
import com.garnetor.util.Pool;

/**
 * Pool of tokenizers.
 */
public abstract class ReaderTokenizerPool
{
    static Pool pool = new ObjectPool();

    static
    {
        // Runs once when the class is initialised, so before any get or release.
        pool.init(new ReaderTokenizerFactory(), 10);
    }

    /**
     * Returns new tokenizer.
     *
     * @return tokenizer.
     */
    public static ReaderTokenizer getReaderTokenizer()
    {
        return (ReaderTokenizer) pool.get();
    }

    /**
     * Releases tokenizer.
     *
     * @param tokenizer tokenizer.
     */
    public static void releaseReaderTokenizer(ReaderTokenizer tokenizer)
    {
        pool.release(tokenizer);
    }

    static class ReaderTokenizerFactory implements Pool.Factory
    {

        public Object getNewInstance()
        {
            return new ReaderTokenizer();
        }
    }
}
