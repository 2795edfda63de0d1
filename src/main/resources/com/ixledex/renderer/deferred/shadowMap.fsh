// Screen-space shadow of one shadow map partition: writes how much the G-buffer pixel is in shadow,
// 0 (lit) to 1 (shadowed). Pixels outside the partition write 0, so the partitions add up.
// ShadowMap defines the filter (SM_SSM, SM_PCF, SM_VSM, SM_ESM, SM_SEVSM or SM_EVSM) and the
// tests and constants it uses above this file.
#if defined(GL_ES) && defined(SM_PARALLELTEST)
#extension GL_OES_standard_derivatives : enable
#endif
#ifdef GL_ES
#ifdef GL_FRAGMENT_PRECISION_HIGH
precision highp float;
#else
precision mediump float;
#endif
#endif

uniform sampler2D shadowMapTex;	// light depth (ssm, pcf) or filtered depth moments
uniform sampler2D depthTex;	// G-buffer depth
#ifdef SM_DERIVATIVE_ACCURATE
uniform sampler2D derivativeTex;	// G-buffer eye depth derivatives along x and y
#endif
uniform mat4 eyeToLightCS;	// eye space to shadow map space (uv and depth in 0..1)
uniform vec2 plane;	// turns a depth into an eye z
uniform vec2 partitionRange;	// eye distances covered by this partition ("partition" is a reserved word)
uniform vec2 gbufferStep;	// one G-buffer texel in uv
uniform vec3 lightDir;	// eye-space direction toward a directional light

varying vec2 uv;
varying vec3 viewRay;

float eyeZ(float depth)
{
#ifdef CAM_ORTHO
	return plane.x + depth * plane.y;
#else
	return plane.y / (depth + plane.x);
#endif
}

vec3 eyePosition(vec3 ray, float z)
{
#ifdef CAM_ORTHO
	return vec3(ray.xy, z);
#else
	return ray * (z / ray.z);
#endif
}

vec3 toShadowMap(vec3 position)
{
	vec4 coord = eyeToLightCS * vec4(position, 1.0);
	return coord.xyz / coord.w;
}

#ifdef SM_DERIVATIVE
vec4 sampleShadowMap(vec2 coord, vec2 gradX, vec2 gradY)
{
	return textureGrad(shadowMapTex, coord, gradX, gradY);
}
#else
vec4 sampleShadowMap(vec2 coord, vec2 gradX, vec2 gradY)
{
	return texture2D(shadowMapTex, coord);
}
#endif

#if defined(SM_VSM) || defined(SM_SEVSM) || defined(SM_EVSM)
// Upper bound of the lit fraction from the mean and mean square of the occluder depths.
float chebyshev(vec2 moments, float depth, float minVariance)
{
	if(depth <= moments.x)
		return 1.0;
	float variance = max(moments.y - moments.x * moments.x, minVariance);
	float d = depth - moments.x;
	float lit = variance / (variance + d * d);
	// Cuts the light bleeding between overlapping occluders.
	return clamp((lit - LIGHT_BLEED) / (1.0 - LIGHT_BLEED), 0.0, 1.0);
}
#endif

float shadowAt(vec3 coord, vec2 gradX, vec2 gradY)
{
	float depth = coord.z;
#if defined(SM_DEPTHSCALE) && defined(SM_SCALE)
	depth *= SM_SCALE;
#endif
#if defined(SM_SSM)
	return depth - SM_BIAS > sampleShadowMap(coord.xy, gradX, gradY).x ? 1.0 : 0.0;
#elif defined(SM_PCF)
	float shadow = 0.0;
	for(int y = 0; y < PCF_SAMPLES; y++)
	{
		for(int x = 0; x < PCF_SAMPLES; x++)
		{
			vec2 offset = (vec2(float(x), float(y)) - float(PCF_SAMPLES - 1) * 0.5) * (PCF_RADIUS / float(SM_SIZE));
			shadow += depth - SM_BIAS > sampleShadowMap(coord.xy + offset, gradX, gradY).x ? 1.0 : 0.0;
		}
	}
	return shadow / float(PCF_SAMPLES * PCF_SAMPLES);
#elif defined(SM_VSM)
	return 1.0 - chebyshev(sampleShadowMap(coord.xy, gradX, gradY).xy, depth, VSM_MIN_VARIANCE);
#elif defined(SM_ESM)
	// The map holds exp(ESM_EXPONENT * d) for d = 2 * depth - 1.
	float occluder = sampleShadowMap(coord.xy, gradX, gradY).x;
	return 1.0 - clamp(occluder * exp(-ESM_EXPONENT * (depth * 2.0 - 1.0)), 0.0, 1.0);
#elif defined(SM_SEVSM)
	// The map holds m = exp(EVSM_EXPONENTS_POS * d) and m * m, for d = 2 * depth - 1.
	float warped = exp(EVSM_EXPONENTS_POS * (depth * 2.0 - 1.0));
	return 1.0 - chebyshev(sampleShadowMap(coord.xy, gradX, gradY).xy, warped, EVSM_DERIVATION);
#elif defined(SM_EVSM)
	// The map holds exp(pos * d), -exp(neg * d) and their squares, for d = 2 * depth - 1.
	vec4 moments = sampleShadowMap(coord.xy, gradX, gradY);
	float d = depth * 2.0 - 1.0;
	float positive = chebyshev(moments.xz, exp(EVSM_EXPONENTS_POS * d), EVSM_DERIVATION);
	float negative = chebyshev(moments.yw, -exp(EVSM_EXPONENTS_NEG * d), EVSM_DERIVATION);
	return 1.0 - min(positive, negative);
#else
	return 0.0;
#endif
}

void main()
{
	float depth = texture2D(depthTex, uv).x;
	float z = eyeZ(depth);
	vec3 position = eyePosition(viewRay, z);
	vec3 coord = toShadowMap(position);

	// The shadow map steps of one pixel to the right and one pixel up, for filtered sampling.
	vec2 gradX = vec2(0.0);
	vec2 gradY = vec2(0.0);
#ifdef SM_DERIVATIVE
#ifdef SM_DERIVATIVE_ACCURATE
	vec2 dz = texture2D(derivativeTex, uv).xy;
#else
	vec2 dz = vec2(eyeZ(texture2D(depthTex, uv + vec2(gbufferStep.x, 0.0)).x) - z,
		eyeZ(texture2D(depthTex, uv + vec2(0.0, gbufferStep.y)).x) - z);
#endif
	gradX = toShadowMap(eyePosition(viewRay + dFdx(viewRay), z + dz.x)).xy - coord.xy;
	gradY = toShadowMap(eyePosition(viewRay + dFdy(viewRay), z + dz.y)).xy - coord.xy;
#endif

	bool inside = true;
#ifdef SM_BACKGROUNDTEST
	inside = inside && depth < 1.0;
#endif
#ifdef SM_PARTITIONTEST
	inside = inside && -z >= partitionRange.x && -z <= partitionRange.y;
#endif
#ifdef SM_FRUSTUMTEST
	inside = inside && all(greaterThanEqual(coord, vec3(0.0))) && all(lessThanEqual(coord, vec3(1.0)));
#endif

#ifdef SM_PARALLELTEST
	// A surface turned away from a directional light gets none of its light.
	vec3 faceNormal = normalize(cross(dFdx(position), dFdy(position)));
	bool facesAway = dot(faceNormal, lightDir) <= 0.0;
#else
	bool facesAway = false;
#endif

	float shadow = 0.0;
	if(inside)
		shadow = facesAway ? 1.0 : shadowAt(coord, gradX, gradY);
	gl_FragColor = vec4(shadow);
}
