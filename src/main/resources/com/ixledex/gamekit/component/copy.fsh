// Post-process shader: copies srcImage to the bound framebuffer.
#ifdef GL_ES
precision mediump float;
#endif

uniform sampler2D srcImage;

varying vec2 uv;

void main()
{
	gl_FragColor = texture2D(srcImage, uv);
}
