package com.ixledex.material.graph.compiler;

/**
 * Marks a node that writes a built-in GL output (gl_ClipDistance, ...) instead of a fragment
 * color.
 * 
 */
public interface PredefinedGLOutput
{
}
