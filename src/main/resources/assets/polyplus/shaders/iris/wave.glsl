// The lobby's reveal wave (polyplus_LobbyWave: the view's horizontal direction, where the wave starts along
// it, and how far its front has come): how far past a camera-relative position the front is; the terrain
// shows where it is positive. No wave set (all zero) shows everything.
float polyplus_front(vec3 polyplus_position) {
    if (polyplus_LobbyWave == vec4(0.0)) return 1.0;
    float polyplus_along = max(dot(polyplus_position.xz, polyplus_LobbyWave.xy) - polyplus_LobbyWave.z, 0.0);
    return polyplus_LobbyWave.w - polyplus_along;
}
