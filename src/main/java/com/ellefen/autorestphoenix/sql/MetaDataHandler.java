package com.ellefen.autorestphoenix.sql;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The handler of a {@link java.sql.DatabaseMetaData} proxy: a public method of the driver's
 * metadata object with the name and parameters of the called method answers the call; any other
 * call goes to the engine's metadata.
 */
class MetaDataHandler implements InvocationHandler
{
    private final Object driverMetaData;
    private final Object engineMetaData;

    MetaDataHandler(Object driverMetaData, Object engineMetaData) {
        this.driverMetaData = driverMetaData;
        this.engineMetaData = engineMetaData;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object target = engineMetaData;
        Method called = method;
        try {
            Method own = driverMetaData.getClass().getMethod(method.getName(), method.getParameterTypes());
            if (own.getDeclaringClass() != Object.class && method.getReturnType().isAssignableFrom(own.getReturnType())) {
                target = driverMetaData;
                called = own;
            }
        } catch (NoSuchMethodException ex) {
            // The engine answers.
        }
        try {
            return called.invoke(target, args);
        } catch (InvocationTargetException ex) {
            throw ex.getCause();
        }
    }
}
