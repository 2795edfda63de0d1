// Composes the G-buffer with one light and the screen-space shadow buffer.
// textured: use the diffuse color (else white); lighting: apply the light (else full light);
// shadowing: darken by the shadow amount times shadowOpacity.
#ifdef GL_ES
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
#endif

uniform sampler2D shadowMapTex;	// shadow amount (r): 0 lit, 1 shadowed
uniform sampler2D normalPosTex;	// packed normal (xy) and eye depth (z)
uniform sampler2D diffuseSpecTex;	// diffuse color (rgb) and specular intensity (a)
uniform vec4 lightPosOrDir;	// eye-space position (w = 1) or direction toward the light (w = 0)
uniform vec4 lightColorShininess;
uniform int textured;
uniform int lighting;
uniform int shadowing;
uniform float shadowOpacity;

varying vec2 uv;
varying vec3 viewRay;

void main()
{
	vec4 diffuseSpec = texture2D(diffuseSpecTex, uv);
	vec4 normalPos = texture2D(normalPosTex, uv);
	float shadow = texture2D(shadowMapTex, uv).x;

	vec3 color = textured != 0 ? diffuseSpec.rgb : vec3(1.0);
	float z = VZ_DECOMPRESS(normalPos);
	// The cleared G-buffer (z = 0) is background, which gets no light.
	if(lighting != 0 && z < 0.0)
	{
		vec3 normal;
		N_DECOMPRESS(normal, normalPos.xy);
		vec3 position = viewRay * (z / viewRay.z);
		vec3 lightDir = normalize(lightPosOrDir.xyz - position * lightPosOrDir.w);
		float diffuse = max(dot(normal, lightDir), 0.0);
		float specular = 0.0;
		if(diffuse > 0.0)
		{
			vec3 halfVector = normalize(lightDir - normalize(position));
			specular = pow(max(dot(normal, halfVector), 0.0), lightColorShininess.w) * diffuseSpec.a;
		}
		color = lightColorShininess.rgb * (color * diffuse + specular);
	}
	if(shadowing != 0)
		color *= 1.0 - shadow * shadowOpacity;
	gl_FragColor = vec4(color, 1.0);
}
