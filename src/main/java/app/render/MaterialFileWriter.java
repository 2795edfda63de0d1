/*
 * Writes MTL text through a BufferedWriter over the stream's output and notifies the settings of
 * the stream access before writing. It emits one block per material and takes every value from the
 * material's default surface. Numbers use Locale.US, and each block ends with a blank line.
 */
package app.render;

import com.ixledex.io.Stream;
import com.ixledex.material.Map;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.model.Model;
import com.ixledex.model.writer.ModelWriterSettings;
import com.ixledex.model.writer.obj.ObjWriter;
import com.ixledex.util.Trees;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Locale;

/**
 * Writes each material of the model and of its child models as a Wavefront MTL block, in model
 * order, for use alongside an OBJ file.
 */
public final class MaterialFileWriter {
    /**
     * Throws IOException on write failure; the writer is closed in either case.
     */
    public static void writeMaterials(ModelWriterSettings settings, Model model, Stream file) throws IOException {
        BufferedWriter br = new BufferedWriter(new OutputStreamWriter(file.openOut()));
        try {
            settings.fireStreamAccess_(file);
            
            // US formatting keeps the decimal separator a dot whatever the default locale is, so
            // %f values stay readable by MTL parsers.
            Locale locale = Locale.US;
            
            // Visits every model returned by Trees.list and, within each, its materials by index.
            for (Model part : Trees.list(model))
            for (int i = 0, len = part.getNumMaterials(); i < len; i++) {
                MaterialStandard material = part.getMaterial(i);
                SurfaceStandard surface = material.getSurfaceDefault();
                
                // The name after newmtl comes from ObjWriter.formatMaterialName.
                br.write(String.format(locale, "%s %s", "newmtl", ObjWriter.formatMaterialName(material)));
                br.newLine();
                
                // Every material gets illumination model 2, the MTL model with ambient, diffuse
                // and specular terms.
                br.write(String.format(locale, "%s 2", "illum"));
                br.newLine();
                
                // Tr is written only for a non-zero transparency, as 1 minus the transparency; for
                // example, 0.25 writes "Tr 0.750000", since %f prints six decimals.
                if (surface.getTransparency() != 0.0f) {
                    br.write(String.format(locale, "%s %f", "Tr", Float.valueOf(1.0f - surface.getTransparency())));
                    br.newLine();
                }
                
                // The ambient, diffuse and specular colours are written as three %f components
                // each, in r, g, b order.
                br.write(String.format(locale, "%s %f %f %f", "Ka", Float.valueOf(surface.ambient.r),
                        Float.valueOf(surface.ambient.g), Float.valueOf(surface.ambient.b)));
                br.newLine();
                                        
                br.write(String.format(locale, "%s %f %f %f", "Kd", Float.valueOf(surface.diffuse.r),
                        Float.valueOf(surface.diffuse.g), Float.valueOf(surface.diffuse.b)));
                br.newLine();
                
                br.write(String.format(locale, "%s %f %f %f", "Ks", Float.valueOf(surface.specular.r),
                        Float.valueOf(surface.specular.g), Float.valueOf(surface.specular.b)));
                br.newLine();
                
                // Shininess is written unchanged as Ns.
                br.write(String.format(locale, "%s %f", "Ns", Float.valueOf(surface.getShininess())));
                br.newLine();
                
                for (Map m : surface.getMapList()) {
                    String textureName = m.getTextureName();
                    // Maps without a texture name produce no line.
                    if (textureName == null) continue;
                    
                    // Each supported map type becomes one MTL keyword line followed by the texture
                    // name.
                    switch (m.type) {
                        case Height:
                            br.write(String.format(locale, "%s %s", "map_height", textureName));
                            break;
                        case Normal:
                            br.write(String.format(locale, "%s %s", "map_bump", textureName));
                            break;
                        case Diffuse:
                            br.write(String.format(locale, "%s %s", "map_Kd", textureName));
                            break;
                        case Diffuse2:
                            br.write(String.format(locale, "%s %s", "map_Kd2", textureName));
                            break;
                        case Opacity:
                            br.write(String.format(locale, "%s %s", "map_opacity", textureName));
                            break;
                        case Reflect:
                            br.write(String.format(locale, "%s %s", "refl", textureName));
                            break;
                        case Refract:
                            br.write(String.format(locale, "%s %s", "refract", textureName));
                            break;
                        case Specular:
                            br.write(String.format(locale, "%s %s", "map_Ks", textureName));
                            break;
                        // Other map types skip to the next map, so no stray blank line is written
                        // for them.
                        default:
                            continue;
                    }
                    
                    br.newLine();
                }
                
                // The empty line separates this material's block from the next.
                br.newLine();
            }
        } finally {
            // Closing the BufferedWriter flushes it and also closes the OutputStreamWriter and the
            // stream it wraps.
            br.close();
        }
    }
}
