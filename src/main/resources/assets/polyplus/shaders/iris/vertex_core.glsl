// The vertex's position, which the reveal leaves in place (a core-profile stage).
vec3 polyplus_vaPosition() {
    return vaPosition;
}
