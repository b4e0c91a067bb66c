/*
 * Stand-in for the WireGuard tunnel library's GoBackend. The real class loads Android's native
 * wireguard-go library and drives Android's VpnService, a device that this machine lacks. This one
 * keeps each running tunnel with the Config it was brought up with; no packet moves and no peer
 * answers, so its Statistics record no handshake.
 */
package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.config.Config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GoBackend {
    private final Map<Tunnel, Config> running = new ConcurrentHashMap<>();

    public GoBackend(Context context) { }

    public Tunnel.State getState(Tunnel tunnel) {
        return running.containsKey(tunnel) ? Tunnel.State.UP : Tunnel.State.DOWN;
    }

    public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) throws Exception {
        Tunnel.State current = getState(tunnel);
        if (state == Tunnel.State.TOGGLE)
            state = current == Tunnel.State.UP ? Tunnel.State.DOWN : Tunnel.State.UP;
        if (state == Tunnel.State.UP) running.put(tunnel, config);
        else running.remove(tunnel);
        if (state != current) tunnel.onStateChange(state);
        return state;
    }

    public Statistics getStatistics(Tunnel tunnel) {
        return new Statistics();
    }
}
