/*
 * Reads Wavefront MTL text line by line and writes materials into a Model. A MaterialBuilder
 * collects the keyword values of the current material; each newmtl line and the end of input call
 * apply, which finds or creates the material by name, copies the collected values into its default
 * surface, and resets the builder. The settings field must be set before read, since every texture
 * file name goes through settings.textureName. Unknown keywords are skipped.
 */
package app.render;

import com.ixledex.io.ParserUtils;
import com.ixledex.material.Map;
import com.ixledex.material.Map.MapType;
import com.ixledex.material.MapList;
import com.ixledex.material.MaterialStandard;
import com.ixledex.material.SurfaceStandard;
import com.ixledex.math.Color3;
import com.ixledex.model.Model;
import com.ixledex.model.asset.AssetManager;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.StringTokenizer;

// Sets in the model: materials, textures, dot3
public final class MtlReader {

	/** Material builder */
	static final class MaterialBuilder {

		/**
		 * A null name, a null color or a value of -1 marks a property not given in the current
		 * material block.
		 */
		String materialName;

		float dissolve;

		float shininess;

		int illum;

		MapList maps;

		Color3 ambient;

		Color3 diffuse;

		Color3 specular;

		float transparency;

		MaterialBuilder() {
			reset();
		}

		/**
		 * With no name set, as when values come before the first newmtl, nothing is written but
		 * the builder is still reset, so those values are dropped. A material that already has
		 * this name is updated in place instead of added again.
		 */
		final void apply(Model model) {
			if (materialName != null) {
				String materialName = this.materialName;
				MaterialStandard material = null;
				for (int i = 0; i < model.getNumMaterials(); i++) {
					MaterialStandard mat = model.getMaterial(i);
					if (mat.getName().equals(materialName)) {
						material = mat;
						break;
					}
				}
				if (material == null) {
					material = new MaterialStandard(materialName);
					model.addMaterial(material);
				}

				SurfaceStandard surface = material.getSurfaceDefault();

				// Ambient
				if (this.illum == -1 || this.illum > 0 && this.illum <= 9) if (this.ambient != null) surface.ambient.set(this.ambient);

				// Diffuse
				if (this.illum == -1 || this.illum >= 0 && this.illum <= 9) if (this.diffuse != null) surface.diffuse.set(this.diffuse.r, this.diffuse.g, this.diffuse.b);

				// Specular
				if (this.illum == -1 || this.illum >= 2 && this.illum <= 9) {
					if (this.specular != null) surface.specular.set(this.specular);
					if (this.shininess > 0) surface.setShininess(this.shininess);
				}

				// Transparency
				if (this.dissolve > 0) {
					surface.setTransparency(1 - this.dissolve);
				} else if (this.transparency > 0) {
					surface.setTransparency(1 - this.transparency);
				}

				// Set maps
				for (Map map : this.maps) {
					surface.getMapList().put(map);
				}
			}

			this.reset();
		}

		/**
		 * A fresh MapList per material keeps maps from one material out of the next.
		 */
		private void reset() {
			materialName = null;
			illum = -1;
			ambient = null;
			diffuse = null;
			specular = null;
			transparency = -1;
			dissolve = -1;
			shininess = -1;
			maps = new MapList();
		}
	}

	public ModelReaderSettings settings;

	private final Map createMap(String fileName, AssetManager assets, Map.MapType type) {
		Map map = new Map(type);
		map.setTexture(assets, this.settings.textureName(fileName));
		return map;
	}

	/**
	 * Consumes exactly three tokens; a line with fewer makes StringTokenizer throw
	 * NoSuchElementException.
	 */
	private static final Color3 parseColor(StringTokenizer stk) {
		return new Color3(ParserUtils.parseFloat(stk.nextToken()), ParserUtils.parseFloat(stk.nextToken()), ParserUtils.parseFloat(stk.nextToken()));
	}

	/**
	 * Returns everything after the keyword, trimmed, so file names with spaces stay whole;
	 * replaceFirst reads the prefix as a regular expression.
	 */
	private static final String removePrefix(String line, String prefix) {
		return line.replaceFirst(prefix, "").trim();
	}

	public final void read(Model model, BufferedReader br) throws IOException {
		AssetManager assets = model.assets;
		MaterialBuilder mtlBuilder = new MaterialBuilder();
		while (true) {
			String line = br.readLine();
			if (line == null) break;
			StringTokenizer stk = new StringTokenizer(line);
			if (!stk.hasMoreElements()) continue; // Empty line
			String token = stk.nextToken();

			// Matched by prefix, and the previous material is flushed before the new name is
			// stored.
			if (token.startsWith("newmtl")) {
				mtlBuilder.apply(model);
				mtlBuilder.materialName = ModelReaderSettings.materialName(stk.nextToken());
			} else if (token.startsWith("#")) ; // Comment line
			else if (token.equals("Tf")) {
				/* Color filter - parsed and ignored */
				parseColor(stk);
			} else if (token.equals("Ka")) {
				mtlBuilder.ambient = parseColor(stk);
			} else if (token.equals("Kd")) {
				mtlBuilder.diffuse = parseColor(stk);
			} else if (token.equals("Ks")) {
				mtlBuilder.specular = parseColor(stk);
			} else if (token.equals("illum")) {
				mtlBuilder.illum = ParserUtils.parseInt(stk.nextToken());
			} else if (token.equals("Ns")) {
				mtlBuilder.shininess = ParserUtils.parseFloat(stk.nextToken());
			} else if (token.equals("Tr")) {
				mtlBuilder.transparency = ParserUtils.parseFloat(stk.nextToken());
			} else if (token.equals("d")) {
				mtlBuilder.dissolve = ParserUtils.parseFloat(stk.nextToken());
			} else if (token.equalsIgnoreCase("map_Kd")) {
				mtlBuilder.maps.put(this.createMap(removePrefix(line, token), assets, MapType.Diffuse));
			} else if (token.equalsIgnoreCase("map_Kd2")) {
				mtlBuilder.maps.put(this.createMap(removePrefix(line, token), assets, MapType.Diffuse2));
			} else if (token.equals("map_bump") || token.equals("bump")) {
				// A bump map yields a normal map whose texture name gets a DOT3 suffix, plus a
				// height map copy when the builder holds no height map yet.
				Map mapNormal = this.createMap(removePrefix(line, token), assets, MapType.Normal);
				if (mtlBuilder.maps.get(MapType.Height) == null) {
					// Cloned before the rename below, so the height map keeps the plain texture
					// name.
					Map mapHeight = mapNormal.clone();
					mapHeight.type = MapType.Height;
					mtlBuilder.maps.put(mapHeight);
				}
				// dot3
				mapNormal.setTexture(assets, this.settings.textureName(mapNormal.getTextureName() + "#DOT3#"));
				mtlBuilder.maps.put(mapNormal);
			} else if (token.equals("map_normal")) {
				mtlBuilder.maps.put(this.createMap(removePrefix(line, token), assets, MapType.Normal));
			} else if (token.equalsIgnoreCase("map_Ks")) {
				mtlBuilder.maps.put(this.createMap(removePrefix(line, token), assets, MapType.Specular));
			} else if (token.equals("map_height")) {
				mtlBuilder.maps.put(this.createMap(removePrefix(line, token), assets, MapType.Height));
			} else if (token.equals("refl")) {
				mtlBuilder.maps.put(this.createMap(removePrefix(line, token), assets, MapType.Reflect));
			} else if (token.equals("refract")) {
				mtlBuilder.maps.put(this.createMap(removePrefix(line, token), assets, MapType.Refract));
			} else if (token.equals("map_opacity")) {
				mtlBuilder.maps.put(this.createMap(removePrefix(line, token), assets, MapType.Opacity));
			}
		}
		// Flushes the last material, which no following newmtl line would apply.
		mtlBuilder.apply(model);
	}
}
