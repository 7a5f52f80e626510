/*
 * Describes a JSON driver type that maps names with a PatternNameMapper, reports itself as simple,
 * and gives each connection a RestRequestHandler as its state, connected as soon as it is built.
 */
package com.ellefen.pxrest.adapter;

import com.ellefen.autorestphoenix.api.Connection2;
import com.ellefen.autorestphoenix.api.DriverDescriptor;
import com.ellefen.autorestphoenix.api.LightStateFactory;
import com.ellefen.autorestphoenix.api.metadata.NameMapper;

/**
 * Base descriptor for JSON based adapters.
 */
public abstract class AbstractJsonType extends DriverDescriptor {

    public AbstractJsonType(String scheme) {
        super(scheme);
    }

    @Override
    public NameMapper newNameMapper() {
        return new PatternNameMapper(this);
    }

    @Override
    public boolean isSimple() {
        return true;
    }

    @Override
    public LightStateFactory createStateFactory() {
        return new LightStateFactory() {
            @Override
            protected RestRequestHandler createState(Connection2 connection) {
                // onConnect runs before the handler is returned, so every state the factory hands
                // out is already bound to its connection.
                RestRequestHandler adapter = new RestRequestHandler(connection);
                adapter.onConnect(connection);
                return adapter;
            }

            @Override
            protected void closeState(Connection2 connection) {
                // nothing to clean up
            }
        };
    }

}
