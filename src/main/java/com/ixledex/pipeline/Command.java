/*
 * Describes one render-pipeline step as a Type plus an EnumMap of Param values, built by static
 * factories and run later by execute against the Pipeline's shared PostProcessPass. execute reads
 * the pipeline, GL API, scene view and renderable from that pass. It then dispatches on the type
 * through a lazily built ordinal table. Framebuffers, shaders and plugins are stored as ids and
 * looked up in the Pipeline only when the command runs. Errors go through fail, which resets the
 * pass before throwing. A plugin may abort the pass, after which later commands return at once.
 */
package com.ixledex.pipeline;

import com.ixledex.opengl.GLEnums;
import com.ixledex.opengl.GLc;
import com.ixledex.opengl.IGL;
import com.ixledex.opengl.IGLApi;
import com.ixledex.opengl.helper.MatrixStack;
import com.ixledex.renderer.RenderState;
import com.ixledex.renderer.Renderer;
import com.ixledex.renderer.SamplerState;
import com.ixledex.renderer.deferred.Framebuffer;
import com.ixledex.renderer.deferred.RenderTarget;
import com.ixledex.scene.SceneView;
import com.ixledex.shader.Shader;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.render.PostProcessPass;

public final class Command {
    /**
     * Cached table from Type ordinal to the case number used by execute. It stays null until the
     * first getTypeMap call.
     */
    private static int[] typeSwitchMap;

    /**
     * Builds the table once and returns the cached array on later calls. For example, Clear maps
     * to 2, so execute runs its glClear branch.
     */
    private static int[] getTypeMap() {
        int[] map = typeSwitchMap;
        if (map == null) {
            // Every slot starts at zero, and zero matches no case in execute. A slot that is never
            // written therefore makes that command do nothing.
            map = new int[Type.values().length];
            try {
                map[Type.BindTarget.ordinal()] = 3;
            } catch (NoSuchFieldError e) {
            }
            try {
                map[Type.Clear.ordinal()] = 2;
            } catch (NoSuchFieldError e) {
            }
            try {
                map[Type.Draw.ordinal()] = 7;
            } catch (NoSuchFieldError e) {
            }
            try {
                map[Type.DrawExt.ordinal()] = 8;
            } catch (NoSuchFieldError e) {
            }
            try {
                map[Type.DrawScreenQuad.ordinal()] = 6;
            } catch (NoSuchFieldError e) {
            }
            try {
                map[Type.Framebuffer.ordinal()] = 1;
            } catch (NoSuchFieldError e) {
            }
            try {
                map[Type.Plugin.ordinal()] = 9;
            } catch (NoSuchFieldError e) {
            }
            try {
                map[Type.UnbindTarget.ordinal()] = 4;
            } catch (NoSuchFieldError e) {
            }
            try {
                map[Type.View.ordinal()] = 5;
            } catch (NoSuchFieldError e) {
            }
            // The field is assigned only after every slot is filled. Threads racing here may each
            // build a table, but all tables have the same content.
            typeSwitchMap = map;
        }
        return map;
    }

    /**
     * Keys of the params map. Each key implies a value type that execute casts to: Framebuffer,
     * Geometry, PostProcessShader, Sampler and View hold Strings; Targets holds an Attachment
     * array; Attachment holds one Attachment; Plugin holds either a plugin or a plugin name.
     */
    public static enum Param {
        Framebuffer, Targets, Geometry, PostProcessShader,
        Attachment, Sampler, View, Plugin;
    }

    public static enum Type {
        Framebuffer, Clear, BindTarget, UnbindTarget, View, DrawScreenQuad, Draw, DrawExt, Plugin;
    }

    /**
     * Clears the pass state first and then throws. Code after a fail call in execute is never
     * reached.
     */
    private static void fail(PostProcessPass state, String reason) {
        state.reset();
        throw new IllegalStateException(reason);
    }

    /**
     * Filled only by the factories, or by internal, before the command is returned.
     */
    private final EnumMap<Param, Object> params;
    private final Type type;

    private Command(Type type) {
        this.type = type;
        params = new EnumMap<>(Param.class);
    }

    /**
     * The framebuffer id and sampler name are resolved only at execute time, so the framebuffer
     * may be added to the Pipeline after this command is built.
     */
    public final static Command bindTarget(String framebuffer, GLEnums.Attachment attachment, String sampler) {
        Command command = new Command(Type.BindTarget);
        command.params.put(Param.Framebuffer, framebuffer);
        command.params.put(Param.Attachment, attachment);
        command.params.put(Param.Sampler, sampler);
        return command;
    }

    /**
     * Only Depth and Color0 affect the clear. Any other attachment passed here is ignored by
     * execute.
     */
    public final static Command clear(GLEnums.Attachment ... targets) {
        Command command = new Command(Type.Clear);
        command.params.put(Param.Targets, targets);
        return command;
    }

    public final static Command draw(String view) {
        Command command = new Command(Type.Draw);
        command.params.put(Param.Geometry, view);
        return command;
    }

    public final static Command drawExt(String view) {
        Command command = new Command(Type.DrawExt);
        command.params.put(Param.Geometry, view);
        return command;
    }

    /**
     * A null shader leaves PostProcessShader unset. execute then uses the renderer's shaderless
     * render overload instead.
     */
    public final static Command drawScreenQuad(String shader) {
        Command command = new Command(Type.DrawScreenQuad);
        if (shader != null)
            command.params.put(Param.PostProcessShader, shader);
        return command;
    }

    /**
     * This runs during class initialisation while the field is still null, so framebuffer(null)
     * builds a fresh command. Every later framebuffer(null) call returns this one shared instance.
     */
    private final static Command defaultFramebuffer = Command.framebuffer(null);

    public final static Command framebuffer(String id) {
        if (id == null && defaultFramebuffer != null)
            return defaultFramebuffer;
        Command command = new Command(Type.Framebuffer);
        command.params.put(Param.Framebuffer, id);
        return command;
    }

    /**
     * Copies the caller's map without checking it. The values must match the types execute casts
     * to, or execute throws ClassCastException.
     */
    public final static Command internal(Type type, HashMap<Param, Object> params) {
        Command command = new Command(type);
        command.params.putAll(params);
        return command;
    }

    /**
     * Stores the plugin object itself rather than a name, so execute needs no lookup in the
     * Pipeline.
     */
    public final static Command plugin(ICommandPlugin callback) {
        Command command = new Command(Type.Plugin);
        command.params.put(Param.Plugin, callback);
        return command;
    }

    /**
     * A null sampler leaves Sampler unset, and execute then unbinds all samplers in the pass.
     */
    public final static Command unbindTarget(String sampler) {
        Command command = new Command(Type.UnbindTarget);
        if (sampler != null)
            command.params.put(Param.Sampler, sampler);
        return command;
    }

    public final static Command view(String view) {
        Command command = new Command(Type.View);
        command.params.put(Param.View, view);
        return command;
    }

    /**
     * Does nothing once the pass is flagged as aborted, which PipelinePluginApi.abort sets. The
     * flag is cleared at the start of the next Pipeline.render.
     */
    public final void execute(PostProcessPass state) {
        if (state.aborted)
            return;
        Pipeline pipeline = state.pipeline;
        IGLApi glapi = state.glApi;
        SceneView view = state.sceneView;
        IPipelineRenderable renderable = state.renderable;
        IGL gl = glapi.getGL();
        // Numbers come from getTypeMap: 1 Framebuffer, 2 Clear, 3 BindTarget, 4 UnbindTarget, 5
        // View, 6 DrawScreenQuad, 7 Draw, 8 DrawExt, 9 Plugin.
        switch (getTypeMap()[type.ordinal()]) {
            case 1: {
                String id = (String) params.get(Param.Framebuffer);
                // A null id comes from framebuffer(null) and is passed on as a null bind. A
                // non-null id must name a Pipeline framebuffer that reports isValid.
                if (id == null) {
                    state.bindFramebuffer(null);
                } else {
                    Framebuffer framebuffer = pipeline.getFramebuffer(id);
                    if (framebuffer == null || !framebuffer.isValid(gl))
                        fail(state, "Framebuffer '" + id + "' missing or not initialized");
                    state.bindFramebuffer(framebuffer);
                }
                break;
            }
            case 2: {
                GLEnums.Attachment[] attachments = (GLEnums.Attachment[]) params.get(Param.Targets);
                // Builds the GL clear mask from the attachments. For example, clear(Depth, Color0)
                // gives 0x100 | 0x4000 = 0x4100, a single glClear call. A list with neither
                // attachment leaves the mask at 0, and glClear is skipped.
                int mask = 0;
                for (GLEnums.Attachment attachment : attachments) {
                    if (attachment == GLEnums.Attachment.Depth) {
                        // GL_DEPTH_BUFFER_BIT
                        mask |= 0x100;
                    } else {
                        if (attachment == GLEnums.Attachment.Color0) {
                            // GL_COLOR_BUFFER_BIT
                            mask |= 0x4000;
                        }
                    }
                }
                if (mask != 0) {
                    gl.glClear(mask);
                }
                break;
            }
            case 3: {
                String fbid = (String) params.get(Param.Framebuffer);
                GLEnums.Attachment attachment = (GLEnums.Attachment) params.get(Param.Attachment);
                String samplerName = (String) params.get(Param.Sampler);
                Framebuffer fb = pipeline.getFramebuffer(fbid);
                // An unknown framebuffer id is skipped without error. A known framebuffer whose
                // target is not a texture fails the pass instead.
                if (fb != null) {
                    RenderTarget renderTarget = fb.getRenderTarget(attachment);
                    if (renderTarget.isTexture()) {
                        SamplerState samplerState = state.samplers;
                        samplerState.bindSampler(samplerName, renderTarget.getTexture());
                    } else {
                        fail(state, "Render target must be a texture");
                    }
                }
                break;
            }
            case 4: {
                String sampler = (String) params.get(Param.Sampler);
                SamplerState samplerState = state.samplers;
                if (sampler != null) {
                    samplerState.unbindSampler(sampler);
                } else {
                    samplerState.unbindSamplers();
                }
                break;
            }
            case 5: {
                String id = (String) params.get(Param.View);
                // Delegates to the renderable, which receives the GLc so it can work with the
                // current matrix stacks.
                renderable.getView(gl.getGLc(), view, id);
                break;
            }
            case 6: {
                GLc glc = gl.getGLc();
                String postProcessShaderId = (String) params.get(Param.PostProcessShader);
                // getShader returns null when the id is unknown or the Pipeline has no
                // AssetManager yet. Either case falls through to the shaderless render below.
                Shader shader = postProcessShaderId != null ? pipeline.getShader(postProcessShaderId) : null;
                MatrixStack projection = glc.getProjection();
                MatrixStack modelview = glc.getModelview();
                // Pushes identity matrices so the quad batch is drawn with no projection or view
                // transform. The matching pops at the end restore the caller's matrices.
                projection.push().setIdentity();
                modelview.push().setIdentity();
                Renderer renderer = state.bindRenderer();
                SamplerState samplerState = renderer.getSamplerState();
                SamplerState other = state.samplers;
                // Copies the pass's bound samplers into the renderer for this draw only. The same
                // set is unbound after rendering, so sampler bindings do not leak into later
                // commands.
                samplerState.bindSamplers(other);
                // Depth is neither tested nor written while the quad is drawn. The state is set
                // back to RENDERSTATE_DEFAULT right after.
                renderer.setRenderState(RenderState.RENDERSTATE_DEPTH_NOTEST_NOWRITE);
                if (shader != null) {
                    renderer.render(state.quadBatch, null, shader, 1);
                } else {
                    renderer.render(state.quadBatch, null, true, false, null, 1);
                }
                renderer.setRenderState(RenderState.RENDERSTATE_DEFAULT);
                samplerState.unbindSamplers(other);
                projection.pop();
                modelview.pop();
                break;
            }
            case 7: {
                String geometry = (String) params.get(Param.Geometry);
                Renderer renderer = state.bindRenderer();
                SamplerState samplerState = renderer.getSamplerState();
                SamplerState other = state.samplers;
                // Uses the same sampler bracket as the screen quad, around the renderable's own
                // geometry drawing.
                samplerState.bindSamplers(other);
                renderable.renderGeometry(renderer, view, geometry);
                samplerState.unbindSamplers(other);
                break;
            }
            case 8: {
                String geometry = (String) params.get(Param.Geometry);
                // Ends the pass's renderer before the renderable gets the raw IGLApi, so the
                // external drawing runs with the renderer ended.
                state.endRendering();
                renderable.renderGeometryExt(glapi, view, geometry);
                break;
            }
            case 9: {
                Object name = params.get(Param.Plugin);
                // A Plugin value set through plugin() is used directly. A String, which can only
                // come through internal, is looked up by name in the Pipeline.
                ICommandPlugin plugin = name instanceof ICommandPlugin ? (ICommandPlugin) name : pipeline.getCommandPlugin((String) name);
                if (plugin == null)
                    fail(state, "Plugin missing: " + name);
                // The plugin gets the Pipeline's PipelinePluginApi, through which it can run
                // further commands or abort the rest of the pass.
                plugin.execute(pipeline.getPluginApi());
                break;
            }
        }
    }

    /**
     * The entry set is a live view of this command's map. Calling setValue on an entry changes the
     * command, including the shared default framebuffer command.
     */
    public final Set<Map.Entry<Param, Object>> getParams() {
        return params.entrySet();
    }

    public final Type getType() {
        return type;
    }
}
