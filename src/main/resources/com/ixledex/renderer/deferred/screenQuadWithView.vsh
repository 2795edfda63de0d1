// Full-screen quad that also gives each pixel its eye-space view ray: the point of the near plane
// seen through it. An eye position at eye depth z is viewRay * (z / viewRay.z).
attribute vec3 vertex;

uniform mat4 projInv;

varying vec2 uv;
varying vec3 viewRay;

void main()
{
	vec4 nearPoint = projInv * vec4(vertex.xy, -1.0, 1.0);
	viewRay = nearPoint.xyz / nearPoint.w;
	uv = vertex.xy * 0.5 + 0.5;
	gl_Position = vec4(vertex.xy, 0.0, 1.0);
}
