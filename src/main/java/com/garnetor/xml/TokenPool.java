/*
 * Keeps a single static pool of Token objects. getToken takes one and casts it, releaseToken hands
 * it back, and the nested factory creates fresh tokens with the no-argument constructor.
 */
package com.garnetor.xml;

import com.garnetor.util.ObjectPool;
import com.garnetor.util.Pool;

import org.garnetor.xml.Token;

/**
 * Pool of tokens.
 */
public abstract class TokenPool
{
    static Pool pool = new ObjectPool();

    static
    {
        // Runs once at class initialisation, ahead of every get or release.
        pool.init(new TokenFactory(), 40);
    }

    /**
     * Returns new token.
     *
     * @return token.
     */
    public static Token getToken()
    {
        return (Token) pool.get();
    }

    /**
     * Releases token.
     *
     * @param tokenizer token.
     */
    public static void releaseToken(Token tokenizer)
    {
        pool.release(tokenizer);
    }

    static class TokenFactory implements Pool.Factory
    {

        public Object getNewInstance()
        {
            return new Token();
        }
    }
}
