#version 310 es
// Shadow map partitioning on the GPU. ShadowMap adds the define of one pass under the version line:
// PASS_CLEAR (1 group), PASS_REDUCTION and PASS_TIGHT_BOX (one group per 64 x 64 depth texels),
// PASS_PARTITIONING (one group per partition boundary).
// Buffer, read back by ShadowMap as floats: 0 min depth, 1 max depth, 2..6 partition boundaries
// as eye distances, 7 unused, 8..19 min corner of each partition box, 20..31 max corners. Box
// coordinates are stored as c / FLOAT_QUANTIZE_MAX * 0.5 + 0.5. Depths and stored coordinates are
// not negative, so their bits order like unsigned ints and atomicMin/atomicMax on them work.

#if defined(PASS_REDUCTION) || defined(PASS_TIGHT_BOX)
layout(local_size_x = 8, local_size_y = 8) in;
#else
layout(local_size_x = 1) in;
#endif

layout(std430, binding = 0) buffer PartitionData
{
	uint data[32];
};

#if defined(PASS_REDUCTION) || defined(PASS_TIGHT_BOX)
uniform highp sampler2D reduceTex;	// scene depth
uniform vec2 reduceTexSize;	// width - 1, height - 1
#endif

#if defined(PASS_PARTITIONING) || defined(PASS_TIGHT_BOX)
uniform vec2 plane;	// turns a depth into an eye z

float eyeZ(float depth)
{
#ifdef CAM_ORTHO
	return plane.x + depth * plane.y;
#else
	return plane.y / (depth + plane.x);
#endif
}
#endif

#ifdef PASS_TIGHT_BOX
uniform mat4 projInv;
#ifdef VIEW_ORTHO
uniform mat4 viewInv[4];	// eye to light space, per partition
#else
uniform mat4 viewInv;	// eye to world space
#endif
#endif

#ifdef PASS_CLEAR
void main()
{
	data[0] = floatBitsToUint(1.0);
	data[1] = floatBitsToUint(0.0);
	for(int i = 2; i < 8; i++)
		data[i] = floatBitsToUint(0.0);
	for(int i = 8; i < 20; i++)
		data[i] = floatBitsToUint(1.0);
	for(int i = 20; i < 32; i++)
		data[i] = floatBitsToUint(0.0);
}
#endif

#ifdef PASS_REDUCTION
void main()
{
	ivec2 base = ivec2(gl_WorkGroupID.xy) * 64 + ivec2(gl_LocalInvocationID.xy) * 8;
	ivec2 last = ivec2(reduceTexSize);
	float minDepth = 1.0;
	float maxDepth = 0.0;
	for(int y = 0; y < 8; y++)
	{
		for(int x = 0; x < 8; x++)
		{
			ivec2 texel = base + ivec2(x, y);
			if(texel.x > last.x || texel.y > last.y)
				continue;
			float depth = texelFetch(reduceTex, texel, 0).x;
			// The background (depth 1) is left out.
			if(depth < 1.0)
			{
				minDepth = min(minDepth, depth);
				maxDepth = max(maxDepth, depth);
			}
		}
	}
	if(minDepth <= maxDepth)
	{
		atomicMin(data[0], floatBitsToUint(minDepth));
		atomicMax(data[1], floatBitsToUint(maxDepth));
	}
}
#endif

#ifdef PASS_PARTITIONING
void main()
{
	// Logarithmic split: boundary i = near * (far / near)^(i / n).
	uint i = gl_WorkGroupID.x;
	uint n = gl_NumWorkGroups.x - 1u;
	float zNear = -eyeZ(uintBitsToFloat(data[0]));
	float zFar = -eyeZ(uintBitsToFloat(data[1]));
	float boundary;
	if(i == 0u)
		boundary = zNear;
	else if(i == n)
		boundary = zFar;
	else
		boundary = zNear * pow(zFar / zNear, float(i) / float(n));
	data[2u + i] = floatBitsToUint(boundary);
}
#endif

#ifdef PASS_TIGHT_BOX
void main()
{
	ivec2 base = ivec2(gl_WorkGroupID.xy) * 64 + ivec2(gl_LocalInvocationID.xy) * 8;
	ivec2 last = ivec2(reduceTexSize);
	vec3 boxMin[4];
	vec3 boxMax[4];
	for(int p = 0; p < 4; p++)
	{
		boxMin[p] = vec3(1.0);
		boxMax[p] = vec3(0.0);
	}
	for(int y = 0; y < 8; y++)
	{
		for(int x = 0; x < 8; x++)
		{
			ivec2 texel = base + ivec2(x, y);
			if(texel.x > last.x || texel.y > last.y)
				continue;
			float depth = texelFetch(reduceTex, texel, 0).x;
			if(depth >= 1.0)
				continue;
			float z = eyeZ(depth);
			int p = 0;
			for(int i = NUM_PARTITIONS - 1; i > 0; i--)
			{
				if(-z >= uintBitsToFloat(data[2 + i]))
				{
					p = i;
					break;
				}
			}
			vec2 ndc = vec2(texel) / reduceTexSize * 2.0 - 1.0;
			vec4 unprojected = projInv * vec4(ndc, 0.0, 1.0);
			vec3 position = unprojected.xyz / unprojected.w;
#ifdef CAM_ORTHO
			position.z = z;
#else
			position *= z / position.z;
#endif
#ifdef VIEW_ORTHO
			position = (viewInv[p] * vec4(position, 1.0)).xyz;
#else
			position = (viewInv * vec4(position, 1.0)).xyz;
#endif
			vec3 stored = clamp(position / float(FLOAT_QUANTIZE_MAX) * 0.5 + 0.5, 0.0, 1.0);
			boxMin[p] = min(boxMin[p], stored);
			boxMax[p] = max(boxMax[p], stored);
		}
	}
	for(int p = 0; p < NUM_PARTITIONS; p++)
	{
		if(boxMin[p].x > boxMax[p].x)
			continue;
		for(int k = 0; k < 3; k++)
		{
			atomicMin(data[8 + p * 3 + k], floatBitsToUint(boxMin[p][k]));
			atomicMax(data[20 + p * 3 + k], floatBitsToUint(boxMax[p][k]));
		}
	}
}
#endif
