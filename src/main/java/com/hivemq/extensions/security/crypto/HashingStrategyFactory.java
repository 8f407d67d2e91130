/*
 * Supplies DefaultHashingStrategy for Dagger. get, newInstance and createHashingStrategy each
 * construct a fresh object, and the factory itself caches none.
 */
package com.hivemq.extensions.security.crypto;

import dagger.internal.Factory;

public final class HashingStrategyFactory implements Factory<DefaultHashingStrategy> {

    @Override
    public DefaultHashingStrategy get() {
        return newInstance();
    }

    public DefaultHashingStrategy newInstance() {
        return createHashingStrategy();
    }

    public static HashingStrategyFactory getInstance() {
        return SingletonHolder.instance;
    }

    public static DefaultHashingStrategy createHashingStrategy() {
        return new DefaultHashingStrategy();
    }

    private static final class SingletonHolder {
        /**
         * Created on the first getInstance call, through lazy class initialization of this holder.
         */
        private static final HashingStrategyFactory instance = new HashingStrategyFactory();
    }
}
