// Light accumulation: the unit quad (vertex in 0..1) is stretched over the light's screen
// rectangle, window = (x, y, width, height) in normalized device coordinates.
// Per light: lightPos = eye position and 1 / radius, lightColor = color and shininess,
// lightSpot = eye spot direction and cutoff cosine. They are instance attributes when INSTANCED
// is defined, else uniforms.
attribute vec3 vertex;

#ifdef INSTANCED
attribute vec4 lightPos;
attribute vec4 lightColor;
attribute vec4 window;
attribute vec4 lightSpot;
#else
uniform vec4 lightPos;
uniform vec4 lightColor;
uniform vec4 window;
uniform vec4 lightSpot;
#endif

uniform mat4 projInv;

varying vec2 uv;
varying vec3 viewRay;
varying vec4 vLightPos;
varying vec4 vLightColor;
varying vec4 vLightSpot;

void main()
{
	vec2 ndc = window.xy + vertex.xy * window.zw;
	vec4 nearPoint = projInv * vec4(ndc, -1.0, 1.0);
	viewRay = nearPoint.xyz / nearPoint.w;
	uv = ndc * 0.5 + 0.5;
	vLightPos = lightPos;
	vLightColor = lightColor;
	vLightSpot = lightSpot;
	gl_Position = vec4(ndc, 0.0, 1.0);
}
