/*
 * Converts model loading settings to and from a tree of named tags, each carrying its data in a
 * value attribute. Writing starts at writeModel, which hands off to writeSettings; that method
 * emits a tag for each field that is set and calls itself for nested lod1 to lod3 settings.
 * Reading is driven by the tag parser through getTag, parseTag and parseTagEnd. Each start tag
 * fills the settings on top of settingsStack, lod tags push a child that their end tag pops, and
 * info tags collect into animationSplits until the animSplit end stores them. After parsing, get
 * returns the filled root settings.
 */
package com.ixledex.serialize;

import com.ixledex.io.ITagParser;
import com.ixledex.io.ITagWriter;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.io.log.Log;
import com.ixledex.model.reader.AnimationSplitInfo;
import com.ixledex.model.reader.LightingMode;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.model.util.Optimizer;
import com.ixledex.serialize.api.Serializer;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.StringTokenizer;

public final class ModelRW implements ITagParser<ModelRW.Tag, Serializer.Attrib> {
   /**
    * The constant names are the tag names written by writeSettings and matched by getTag. The two
    * deprecated tags are still read into the options object but are never written.
    */
   enum Tag {
      modelStream,
      modelId,
      modelFormatExt,
      weaponStream,
      animated,
      animationStream,
      animSplit,
      info,
      textureStream,
      character,
      qualityName,
      skinName,
      heightmap,
      height,
      gridWidth,
      gridDepth,
      optimizerParam,
      lighting,
      lightingSmoothAngle,
      bvGenerated,
      octree,
      maxSubdivisions,
      maxFaces,
      minVolume,
      optimize,
      addPathInTextureFinder,
      prependTexturePath,
      keepTextureRelPath,
      options,
      lod1,
      lod2,
      lod3,
      @Deprecated
      useDiffuseAlpha,
      @Deprecated
      forceAlphaTest;

      /**
       * Returns null instead of throwing for a name that is not a constant, including a wrong-case
       * name such as "ModelId" or a null name, because valueOf's exception is swallowed.
       */
      public static ModelRW.Tag fromString(String name) {
         ModelRW.Tag tag = null;

         try {
            tag = valueOf(name);
         } catch (Throwable e) {
         }

         return tag;
      }
   }

   /**
    * Receives all top-level tags and is the object returned by get; it is created once, so one
    * instance parses one model.
    */
   private final ModelReaderSettings rootSettings = new ModelReaderSettings();
   /**
    * rootSettings stays at the bottom. Each lod tag pushes its new settings and its
    * end tag pops it, so the root is never popped.
    */
   private final Array<ModelReaderSettings> settingsStack = new Array<>();
   /**
    * Scratch list shared by all nesting levels: info tags append here, animSplit's start clears
    * it, and animSplit's end copies it into the current settings.
    */
   private final Array<AnimationSplitInfo> animationSplits;

   public ModelRW() {
      // The root goes in first so that parseTag's peek always has a target, even before any lod
      // tag.
      this.settingsStack.add(this.rootSettings);
      this.animationSplits = new Array<>();
   }

   /**
    * Optional fields are skipped when null, zero or false whatever writeDefaults says;
    * writeDefaults only forces out the two texture flags. defaults is a fresh instance used solely
    * to compare those flags.
    */
   private static final void writeSettings(ITagWriter writer, ModelReaderSettings settings, boolean writeDefaults) throws IOException {
      ModelReaderSettings defaults = new ModelReaderSettings();
      if (settings.id != null) {
         writer.writeTag(ModelRW.Tag.modelId);
         writer.writeTagAttribute(Serializer.Attrib.value, settings.id);
         writer.endTag();
      }

      if (settings.stream != null) {
         writer.writeTag(ModelRW.Tag.modelStream);
         writer.writeTagAttribute(Serializer.Attrib.value, settings.stream.getPath());
         writer.endTag();
      }

      if (settings.formatExt != null) {
         writer.writeTag(ModelRW.Tag.modelFormatExt);
         writer.writeTagAttribute(Serializer.Attrib.value, settings.formatExt);
         writer.endTag();
      }

      if (settings.weaponStream != null) {
         writer.writeTag(ModelRW.Tag.weaponStream);
         writer.writeTagAttribute(Serializer.Attrib.value, settings.weaponStream.getPath());
         writer.endTag();
      }

      // The animSplit, animationStream and additional stream tags are only written inside this
      // branch, so a model whose animated flag is false loses them on save.
      if (settings.animated) {
         writer.writeTag(ModelRW.Tag.animated);
         writer.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeBool(settings.animated));
         writer.endTag();
         if (settings.animationSplit != null && settings.animationSplit.length > 0) {
            writer.writeTag(ModelRW.Tag.animSplit);
            // The index attribute is left out when it is 0; the reader then leaves
            // animationSplitIndex as it was.
            if (settings.animationSplitIndex != 0) {
               writer.writeTagAttribute(Serializer.Attrib.index, ParserUtils.writeInt(settings.animationSplitIndex));
            }

            AnimationSplitInfo[] splits = settings.animationSplit;
            int splitCount = settings.animationSplit.length;

            for(int i = 0; i < splitCount; ++i) {
               AnimationSplitInfo info = splits[i];
               writer.writeTag(ModelRW.Tag.info);
               String line;
               // Each split becomes one value such as "walk;0;30;10;1.5"
               // (name;start;end;loop;duration). Only time-based splits add index="false", which
               // matches the reader rule that a missing index means frame indices.
               if (info.useIndex()) {
                  line = info.animationName + ";" + info.startIndex + ";" + info.endIndex + ";" + info.loopIndex + ";" + info.loopDuration;
               } else {
                  line = info.animationName + ";" + info.startTime + ";" + info.endTime + ";" + info.loopTime + ";" + info.loopDuration;
                  writer.writeTagAttribute(Serializer.Attrib.index, ParserUtils.writeBool(false));
               }

               writer.writeTagAttribute(Serializer.Attrib.value, line);
               writer.endTag();
            }

            writer.endTag();
         }

         // The main stream and every non-null additional stream are all written as animationStream
         // tags in order; the reader puts the first into animationStream and appends the rest, so
         // the order survives a round trip.
         if (settings.animationStream != null) {
            writer.writeTag(ModelRW.Tag.animationStream);
            writer.writeTagAttribute(Serializer.Attrib.value, settings.animationStream.getPath());
            writer.endTag();
         }

         if (settings.animationAdditional != null) {
            Stream[] streams = settings.animationAdditional;
            int streamCount = settings.animationAdditional.length;

            for(int i = 0; i < streamCount; ++i) {
               Stream stream = streams[i];
               if (stream != null) {
                  writer.writeTag(ModelRW.Tag.animationStream);
                  writer.writeTagAttribute(Serializer.Attrib.value, stream.getPath());
                  writer.endTag();
               }
            }
         }
      }

      if (settings.textureStream != null) {
         writer.writeTag(ModelRW.Tag.textureStream);
         writer.writeTagAttribute(Serializer.Attrib.value, settings.textureStream.getPath());
         writer.endTag();
      }

      if (settings.character) {
         writer.writeTag(ModelRW.Tag.character);
         writer.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeBool(settings.character));
         writer.endTag();
         if (settings.qualityName != null) {
            writer.writeTag(ModelRW.Tag.qualityName);
            writer.writeTagAttribute(Serializer.Attrib.value, settings.qualityName);
            writer.endTag();
         }

         if (settings.skinName != null) {
            writer.writeTag(ModelRW.Tag.skinName);
            writer.writeTagAttribute(Serializer.Attrib.value, settings.skinName);
            writer.endTag();
         }
      }

      // The heightmap block appears if any one value is set, and inside it only the set children
      // are written. For example, height 2.5 with everything else 0 gives a heightmap holding only
      // a height tag.
      boolean hasHeightmap = settings.heightmapHeight != 0.0F || settings.heightmapGridWidth != 0.0F || settings.heightmapGridDepth != 0.0F || settings.heightmapOctreeMaxFaces > 0;
      if (hasHeightmap) {
         writer.writeTag(ModelRW.Tag.heightmap);
         if (settings.heightmapHeight != 0.0F) {
            writer.writeTag(ModelRW.Tag.height);
            writer.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeFloat(settings.heightmapHeight));
            writer.endTag();
         }

         if (settings.heightmapGridWidth != 0.0F) {
            writer.writeTag(ModelRW.Tag.gridWidth);
            writer.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeFloat(settings.heightmapGridWidth));
            writer.endTag();
         }

         if (settings.heightmapGridDepth != 0.0F) {
            writer.writeTag(ModelRW.Tag.gridDepth);
            writer.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeFloat(settings.heightmapGridDepth));
            writer.endTag();
         }

         // The same maxFaces tag name is also used under octree; the reader tells them apart by
         // the parent tag.
         if (settings.heightmapOctreeMaxFaces > 0) {
            writer.writeTag(ModelRW.Tag.maxFaces);
            writer.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeInt(settings.heightmapOctreeMaxFaces));
            writer.endTag();
         }

         writer.endTag();
      }

      if (settings.lighting != null) {
         writer.writeTag(ModelRW.Tag.lighting);
         writer.writeTagAttribute(Serializer.Attrib.value, settings.lighting.toString());
         writer.endTag();
         // The smooth angle is written only for the three modes listed here and only when
         // positive. Any other mode, or an angle of 0, leaves it out.
         boolean usesSmoothAngle = settings.lighting == LightingMode.Default || settings.lighting == LightingMode.SmoothAngle || settings.lighting == LightingMode.SmoothGroupAndAngle;
         if (usesSmoothAngle && settings.lightingSmoothAngle > 0.0F) {
            writer.writeTag(ModelRW.Tag.lightingSmoothAngle);
            writer.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeFloat(settings.lightingSmoothAngle));
            writer.endTag();
         }
      }

      if (settings.boundingVolumeGenerated != 0) {
         writer.writeTag(ModelRW.Tag.bvGenerated);
         // Written in hex and read back with parseHexInt, so the two sides must keep the same
         // encoding.
         writer.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeHexInt(settings.boundingVolumeGenerated));
         writer.endTag();
      }

      // Once space partitioning is on, all four children are written, including zero values.
      if (settings.spacePartitioning) {
         writer.writeTag(ModelRW.Tag.octree);
         writer.writeTag(ModelRW.Tag.maxSubdivisions);
         writer.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeInt(settings.octreeMaxSubdivisions));
         writer.endTag();
         writer.writeTag(ModelRW.Tag.maxFaces);
         writer.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeInt(settings.octreeMaxFaces));
         writer.endTag();
         writer.writeTag(ModelRW.Tag.minVolume);
         writer.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeFloat(settings.octreeMinVolume));
         writer.endTag();
         writer.writeTag(ModelRW.Tag.optimize);
         writer.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeBool(settings.octreeOptimizeMesh));
         writer.endTag();
         writer.endTag();
      }

      // This flag and keepTextureRelPath are written when writeDefaults is true or when they
      // differ from a new ModelReaderSettings; otherwise they are omitted.
      if (writeDefaults || settings.addPathInTextureFinder != defaults.addPathInTextureFinder) {
         writer.writeTag(ModelRW.Tag.addPathInTextureFinder);
         writer.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeBool(settings.addPathInTextureFinder));
         writer.endTag();
      }

      if (settings.prependTexturePath != null) {
         writer.writeTag(ModelRW.Tag.prependTexturePath);
         writer.writeTagAttribute(Serializer.Attrib.value, settings.prependTexturePath);
         writer.endTag();
      }

      if (writeDefaults || settings.keepTextureRelPath != defaults.keepTextureRelPath) {
         writer.writeTag(ModelRW.Tag.keepTextureRelPath);
         writer.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeBool(settings.keepTextureRelPath));
         writer.endTag();
      }

      if (settings.optimizer != null) {
         writer.writeTag(ModelRW.Tag.optimizerParam);
         writer.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeHexInt(settings.optimizer.getOptimizations()));
         writer.endTag();
      }

      // Options is the one tag written on every call, at every lod level, even when its value is
      // 0.
      writer.writeTag(ModelRW.Tag.options);
      writer.writeTagAttribute(Serializer.Attrib.value, ParserUtils.writeInt(settings.options.getOptions()));
      writer.endTag();
      // The child's tags are written between the lod start and end tags. The reader pushes on the
      // start and pops on the end, so the child's own lods nest the same way.
      if (settings.lod1 != null) {
         writer.writeTag(ModelRW.Tag.lod1);
         writeSettings(writer, settings.lod1, writeDefaults);
         writer.endTag();
      }

      if (settings.lod2 != null) {
         writer.writeTag(ModelRW.Tag.lod2);
         writeSettings(writer, settings.lod2, writeDefaults);
         writer.endTag();
      }

      if (settings.lod3 != null) {
         writer.writeTag(ModelRW.Tag.lod3);
         writeSettings(writer, settings.lod3, writeDefaults);
         writer.endTag();
      }

   }

   public static final void writeModel(ITagWriter writer, ModelReaderSettings settings, boolean writeDefaults) throws IOException {
      writeSettings(writer, settings, writeDefaults);
   }

   /**
    * Only meaningful after parsing has finished. The lod children are reached through the root's
    * lod1 to lod3 fields, not through the stack.
    */
   public final ModelReaderSettings get() {
      return this.rootSettings;
   }

   @Override
   public final <T extends Enum<T>> Class<T>[] getAttributeClasses() {
      // All tags share the single attribute enum Serializer.Attrib.
      return new Class[]{Serializer.Attrib.class};
   }

   @Override
   public final ModelRW.Tag getTag(String name) {
      return ModelRW.Tag.fromString(name);
   }

   @Override
   public final void parseEnd() {
   }

   @Override
   public final void parseTag(ModelRW.Tag tag, ITagParser.TagAttributes<ModelRW.Tag, Serializer.Attrib> attributes) {
      // Top of the stack is the root, or the innermost lod whose end tag has not yet been seen.
      ModelReaderSettings settings = this.settingsStack.peek();
      switch(tag) {
      case modelStream:
         settings.stream = new Stream(attributes.getAttribValue(Serializer.Attrib.value));
         break;
      case modelId:
         settings.id = attributes.getAttribValue(Serializer.Attrib.value);
         break;
      case modelFormatExt:
         settings.formatExt = attributes.getAttribValue(Serializer.Attrib.value);
         break;
      case weaponStream:
         settings.weaponStream = new Stream(attributes.getAttribValue(Serializer.Attrib.value));
         break;
      case animated:
         settings.animated = ParserUtils.parseBool(attributes.getAttribValue(Serializer.Attrib.value));
         break;
      case animationStream:
         // Repeated tags fill the main stream first, then each later one lengthens
         // animationAdditional by one copied slot. For example, tags s1, s2, s3 give
         // animationStream = s1 and animationAdditional = [s2, s3].
         Stream stream = new Stream(attributes.getAttribValue(Serializer.Attrib.value));
         if (settings.animationStream == null) {
            settings.animationStream = stream;
         } else {
            // Further animation streams are appended to the additional ones
            Stream[] streams;
            if (settings.animationAdditional != null) {
               streams = settings.animationAdditional;
               Stream[] grown = new Stream[streams.length + 1];

               for(int i = 0; i < streams.length; ++i) {
                  grown[i] = streams[i];
               }

               grown[grown.length - 1] = stream;
               streams = grown;
            } else {
               streams = new Stream[]{stream};
            }

            settings.animationAdditional = streams;
         }
         break;
      case animSplit:
         String splitIndex = attributes.getAttribValue(Serializer.Attrib.index);
         if (splitIndex != null) {
            settings.animationSplitIndex = ParserUtils.parseInt(splitIndex);
         }

         // Clearing here keeps splits from an earlier animSplit block, possibly at another lod
         // level, out of this one.
         this.animationSplits.clear();
         break;
      case info:
         String useIndexValue = attributes.getAttribValue(Serializer.Attrib.index);
         String infoValue = attributes.getAttribValue(Serializer.Attrib.value);
         // The value needs at least five ';'-separated tokens, or nextToken throws
         // NoSuchElementException. StringTokenizer skips empty tokens, so "a;;1;2;3;4" reads start
         // as 1.
         StringTokenizer tokenizer = new StringTokenizer(infoValue, ";");
         String animationName = tokenizer.nextToken();
         String start = tokenizer.nextToken();
         String end = tokenizer.nextToken();
         String loop = tokenizer.nextToken();
         float loopDuration = ParserUtils.parseFloat(tokenizer.nextToken());
         // Without an explicit false index flag the values are frame indices, otherwise times
         if (useIndexValue == null || ParserUtils.parseBool(useIndexValue)) {
            this.animationSplits.add(new AnimationSplitInfo(animationName, ParserUtils.parseInt(start), ParserUtils.parseInt(end), ParserUtils.parseInt(loop), loopDuration));
         } else {
            this.animationSplits.add(new AnimationSplitInfo(animationName, ParserUtils.parseFloat(start), ParserUtils.parseFloat(end), ParserUtils.parseFloat(loop), loopDuration));
         }
         break;
      case textureStream:
         settings.textureStream = new Stream(attributes.getAttribValue(Serializer.Attrib.value));
         break;
      case character:
         settings.character = ParserUtils.parseBool(attributes.getAttribValue(Serializer.Attrib.value));
         break;
      case qualityName:
         settings.qualityName = attributes.getAttribValue(Serializer.Attrib.value);
         break;
      case skinName:
         settings.skinName = attributes.getAttribValue(Serializer.Attrib.value);
         break;
      case height:
         settings.heightmapHeight = ParserUtils.parseFloat(attributes.getAttribValue(Serializer.Attrib.value));
         break;
      case gridWidth:
         settings.heightmapGridWidth = ParserUtils.parseFloat(attributes.getAttribValue(Serializer.Attrib.value));
         break;
      case gridDepth:
         settings.heightmapGridDepth = ParserUtils.parseFloat(attributes.getAttribValue(Serializer.Attrib.value));
         break;
      case optimizerParam:
         // A new Optimizer replaces any earlier one, so the last optimizerParam tag wins.
         Optimizer optimizer = new Optimizer();
         optimizer.setOptimizations(ParserUtils.parseHexInt(attributes.getAttribValue(Serializer.Attrib.value)));
         settings.optimizer = optimizer;
         break;
      case lighting:
         // valueOf is case-sensitive. An unknown or missing name is logged and leaves the previous
         // lighting value in place.
         try {
            settings.lighting = LightingMode.valueOf(attributes.getAttribValue(Serializer.Attrib.value));
         } catch (Throwable e) {
            Log.printStack(e);
         }
         break;
      case lightingSmoothAngle:
         settings.lightingSmoothAngle = ParserUtils.parseFloat(attributes.getAttribValue(Serializer.Attrib.value));
         break;
      case bvGenerated:
         settings.boundingVolumeGenerated = ParserUtils.parseHexInt(attributes.getAttribValue(Serializer.Attrib.value));
         break;
      case octree:
         // The octree tag only switches partitioning on; its child tags supply the values.
         settings.spacePartitioning = true;
         break;
      case maxSubdivisions:
         settings.octreeMaxSubdivisions = ParserUtils.parseInt(attributes.getAttribValue(Serializer.Attrib.value));
         break;
      case maxFaces:
         // maxFaces is shared by heightmap and octree; the parent tag decides which field is set
         switch(attributes.getTagAt(1)) {
         case octree:
            settings.octreeMaxFaces = ParserUtils.parseInt(attributes.getAttribValue(Serializer.Attrib.value));
            break;
         case heightmap:
            settings.heightmapOctreeMaxFaces = ParserUtils.parseInt(attributes.getAttribValue(Serializer.Attrib.value));
         }
         break;
      case minVolume:
         settings.octreeMinVolume = ParserUtils.parseFloat(attributes.getAttribValue(Serializer.Attrib.value));
         break;
      case optimize:
         settings.octreeOptimizeMesh = ParserUtils.parseBool(attributes.getAttribValue(Serializer.Attrib.value));
         break;
      case addPathInTextureFinder:
         settings.addPathInTextureFinder = ParserUtils.parseBool(attributes.getAttribValue(Serializer.Attrib.value));
         break;
      case prependTexturePath:
         settings.prependTexturePath = attributes.getAttribValue(Serializer.Attrib.value);
         break;
      case keepTextureRelPath:
         settings.keepTextureRelPath = ParserUtils.parseBool(attributes.getAttribValue(Serializer.Attrib.value));
         break;
      case options:
         // setOptions receives the whole parsed int.
         settings.options.setOptions(ParserUtils.parseInt(attributes.getAttribValue(Serializer.Attrib.value)));
         break;
      case lod1:
         // The new child hangs off the current settings and is pushed, so every tag up to lod1's
         // end fills the child instead of its parent.
         settings.lod1 = new ModelReaderSettings();
         this.settingsStack.add(settings.lod1);
         break;
      case lod2:
         settings.lod2 = new ModelReaderSettings();
         this.settingsStack.add(settings.lod2);
         break;
      case lod3:
         settings.lod3 = new ModelReaderSettings();
         this.settingsStack.add(settings.lod3);
         break;
      case useDiffuseAlpha:
         settings.options.setUseDiffuseAlpha(ParserUtils.parseBool(attributes.getAttribValue(Serializer.Attrib.value)));
         break;
      case forceAlphaTest:
         settings.options.setForceAlphaTest(ParserUtils.parseBool(attributes.getAttribValue(Serializer.Attrib.value)));
      }

   }

   /**
    * Tag contents are ignored; every value travels in attributes.
    */
   @Override
   public final void parseTagContains(ModelRW.Tag tag, ITagParser.TagContains<ModelRW.Tag, Serializer.Attrib> contains) {
   }

   @Override
   public final void parseTagEnd(ModelRW.Tag tag, ITagParser.TagAttributes<ModelRW.Tag, Serializer.Attrib> attributes) {
      switch(tag) {
      case animSplit:
         // An empty animSplit block leaves any earlier animationSplit array untouched. Otherwise
         // the collected splits go to the top settings, which is the same object that was on top
         // at animSplit's start when lod tags are balanced.
         if (!this.animationSplits.isEmpty()) {
            AnimationSplitInfo[] infos = new AnimationSplitInfo[this.animationSplits.size()];
            this.animationSplits.toArray(infos);
            this.settingsStack.peek().animationSplit = infos;
         }
         break;
      case lod1:
      case lod2:
      case lod3:
         // Popping on each lod end undoes the matching push in parseTag. The root is never pushed
         // by a lod tag, so balanced input never pops it.
         this.settingsStack.pop();
      }

   }
}
