// Post-process shader: lights the G-buffer colors with the accumulated light factors
// (diffuse in rgb, specular in a; see lightFactors.fsh).
#ifdef GL_ES
precision mediump float;
#endif

uniform sampler2D diffuseSpecTex;	// diffuse color (rgb) and specular intensity (a)
uniform sampler2D lightTex;

varying vec2 uv;

void main()
{
	vec4 diffuseSpec = texture2D(diffuseSpecTex, uv);
	vec4 light = texture2D(lightTex, uv);
	gl_FragColor = vec4(diffuseSpec.rgb * light.rgb + diffuseSpec.a * light.a, 1.0);
}
