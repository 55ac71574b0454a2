// The vertex's position, which the reveal leaves in place (a compatibility-profile stage).
vec4 polyplus_vertex() {
    return gl_Vertex;
}
