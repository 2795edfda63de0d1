// Light accumulation: adds one light's diffuse factor (rgb) and specular factor (a) for the
// G-buffer pixel under the light's rectangle. normalPosTex holds the packed normal (xy) and the
// eye depth (z), read back with N_DECOMPRESS and VZ_DECOMPRESS.
#ifdef GL_ES
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
#endif

uniform sampler2D normalPosTex;

varying vec2 uv;
varying vec3 viewRay;
varying vec4 vLightPos;
varying vec4 vLightColor;
varying vec4 vLightSpot;

void main()
{
	vec4 normalPos = texture2D(normalPosTex, uv);
	float z = VZ_DECOMPRESS(normalPos);
	// Nothing was drawn here: the cleared G-buffer holds z = 0.
	if(z >= 0.0)
		discard;
	vec3 normal;
	N_DECOMPRESS(normal, normalPos.xy);
	vec3 position = viewRay * (z / viewRay.z);

	vec3 toLight = vLightPos.xyz - position;
	float dist = length(toLight);
	vec3 lightDir = toLight / dist;
	// Falls linearly to 0 at the light's radius.
	float attenuation = max(1.0 - dist * vLightPos.w, 0.0);
#ifdef SPOT
	// A point light has a cutoff cosine of -1, so it always passes.
	if(dot(-lightDir, vLightSpot.xyz) < vLightSpot.w)
		attenuation = 0.0;
#endif
	float diffuse = max(dot(normal, lightDir), 0.0) * attenuation;
	float specular = 0.0;
	if(diffuse > 0.0)
	{
		vec3 halfVector = normalize(lightDir - normalize(position));
		specular = pow(max(dot(normal, halfVector), 0.0), max(vLightColor.w, 1.0)) * attenuation;
	}
	gl_FragColor = vec4(vLightColor.rgb * diffuse, specular);
}
