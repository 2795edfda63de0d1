// Full-screen quad: vertex spans -1..1 in x and y; vUv is its texture coordinate.
attribute vec3 vertex;

varying vec2 vUv;

void main()
{
	vUv = vertex.xy * 0.5 + 0.5;
	gl_Position = vec4(vertex.xy, 0.0, 1.0);
}
