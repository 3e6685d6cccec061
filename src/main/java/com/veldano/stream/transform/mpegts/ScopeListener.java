/*
 * Keeps the plugin's publish-security registration in step with application scopes. When an
 * application scope is created, a MultiThreadedApplicationAdapter handler gets the plugin
 * registered, and when one is removed the same handler type gets it unregistered; scopes of other
 * types are ignored. The plugin adds this listener to the server at start, alongside registering
 * existing scopes, and removes it at stop.
 */
package com.veldano.stream.transform.mpegts;

import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.listeners.IScopeListener;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.ScopeType;

class ScopeListener implements IScopeListener{

    final MPEGTransformPlugin plugin;
    
    ScopeListener(MPEGTransformPlugin plugin){
        this.plugin=plugin;
    }
    
    public void notifyScopeCreated( IScope scope ){
        if( scope.getType() == ScopeType.APPLICATION )  {
            MPEGTransformPlugin.log.info( "Adding mpeg-ts scope for {}", scope.getName() );
            // A handler that is not a MultiThreadedApplicationAdapter is skipped.
            MultiThreadedApplicationAdapter adapter  = scope.getHandler() instanceof MultiThreadedApplicationAdapter ? (MultiThreadedApplicationAdapter) scope.getHandler() : null;
            if( adapter != null ){
                MPEGTransformPlugin.log.info( "Registered {}", adapter.getClass() );
                adapter.registerStreamPublishSecurity( plugin );
            }
        }
    }

    public void notifyScopeRemoved( IScope scope ){
        if( scope.getType() == ScopeType.APPLICATION )  {
            MPEGTransformPlugin.log.info( "Removing mpeg-ts scope for {}", scope.getName() );
            // The same check applies on removal.
            MultiThreadedApplicationAdapter adapter  = scope.getHandler() instanceof MultiThreadedApplicationAdapter ? (MultiThreadedApplicationAdapter) scope.getHandler() : null;
            if( adapter != null ){
                MPEGTransformPlugin.log.info( "Registered {}", adapter.getClass() );
                // Unregisters the same plugin instance that was passed at registration.
                adapter.unregisterStreamPublishSecurity( plugin );
            }
        }
    }

}
