package com.ellefen.autorestphoenix.api.core;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Static random helpers.
 */
public class RandomUtil
{
    /**
     * A random number from min to max, both included.
     */
    public static int nextInt(int min, int max) {
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }
}
