package app.render;

import com.ixledex.animation.KeyFrame;
import com.ixledex.io.ParserUtils;
import com.ixledex.io.Stream;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Quat;
import com.ixledex.math.Transform;
import com.ixledex.math.Vec3;
import com.ixledex.model.reader.ModelReaderSettings;
import com.ixledex.util.Array;

import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;
import java.util.TreeSet;

public final class LwsSceneReader 
{

    private ChunkReader reader = null;
    
    private final Transform restTransform;
    
    public LwsSceneReader()
    {
        Quat q = new Quat().setAxisAngle(Vec3.AXIS_Y, (float)Math.PI);
        this.restTransform = new Transform();
        restTransform.setRotation(q);
    }
    
    private int objectCount = -1;
    private int boneCount = -1;
    
    
    
    /**
     * Reads one motion envelope. The given block holds the ObjectMotion or BoneMotion line. The
     * reader then advances through a NumChannels line and, for each channel, a Channel line and a
     * multi-line block: Envelope, the key count, then one line per key.
     */
    private KeyFrame<Transform> readChannelFrame(ChunkReader.ChunkBlock block)
        throws IOException
    {
        ChunkReader.Chunk motionLine = block.getLine(0);
        if((motionLine.kind!=MotionData.LwoKeyword.ObjectMotion)&&
            (motionLine.kind!=MotionData.LwoKeyword.BoneMotion))
            throw new IOException("Wrong key chunk.");
        block = reader.readBlock();
        
        ChunkReader.Chunk numChannelsLine = block.getLine(0);
        if(numChannelsLine.kind!=MotionData.LwoKeyword.NumChannels)
            throw new IOException("Wrong key chunk.");
        int numChannels = ParserUtils.parseInt(numChannelsLine.value);
        Array<MotionData.MuscleParams>[] tracks = new Array[9];
        for(int i=0; i<9; i++)
        {
            tracks[i] = new Array<MotionData.MuscleParams>();
        }

        for(int i=0; i<numChannels; i++)
        {
            ChunkReader.Chunk channelLine = reader.readBlock().getLine(0);
            if(channelLine.kind!=MotionData.LwoKeyword.Channel)
                throw new IOException("A channel chunk is expected.");
            // channelIndex picks one of the nine tracks, so a value outside 0 to 8 throws
            // ArrayIndexOutOfBoundsException.
            int channelIndex = ParserUtils.parseInt(channelLine.value);

            ChunkReader.ChunkBlock envelopeBlock = reader.readBlock();
            if(envelopeBlock.lines.size()<=1)
                throw new IOException("A multiple block line is expected.");
            
            ChunkReader.Chunk envelope = envelopeBlock.getLine(0);
            if(envelope.kind!=MotionData.LwoKeyword.Envelope)
                throw new IOException("Envelope chunk expected");
            ChunkReader.Chunk keyCountLine = envelopeBlock.getLine(1);
            if(keyCountLine.kind!=MotionData.LwoKeyword.INTEGER)
                throw new IOException("Integer chunk expected");
            // The count line is a bare number, so it is parsed from keyword.
            int keyFrames = ParserUtils.parseInt(keyCountLine.keyword);
            
            for(int j=0, lineIndex=2; j<keyFrames; j++, lineIndex++)
            {
                ChunkReader.Chunk keyChunk = envelopeBlock.getLine(lineIndex);
                // Each key line needs nine tokens after its keyword, and fewer throw
                // NoSuchElementException.
                StringTokenizer tokens = new StringTokenizer(keyChunk.value);
                MotionData.MuscleParams key = new MotionData.MuscleParams();
                key.value = ParserUtils.parseFloat(tokens.nextToken());//value
                key.time = ParserUtils.parseFloat(tokens.nextToken());//time
                int curveType = ParserUtils.parseInt(tokens.nextToken());
                MotionData.CurveType.fromIndex(curveType);
                key.curveParams = new float[6];
                for(int k=0; k<6; k++)
                    key.curveParams[k] = ParserUtils.parseFloat(tokens.nextToken());
                tracks[channelIndex].add(key);
            }
        }//for
        return buildKeyFrame(tracks);
    }
    
    
    
    
    /**
     * Merges nine channel tracks into one keyframe per distinct key time. Channels 0-2 set
     * position x, y, z (z negated), 3-5 fill rotation, used below as angles, and 6-8 set
     * scale. Null tracks are skipped, and a component with no key at some time keeps what a new
     * BoneRestData holds.
     */
    private static final KeyFrame<Transform> buildKeyFrame(Array<MotionData.MuscleParams>[] curves)
    {
        TreeSet<Float> keyTimesSet = new TreeSet<Float>();
        for(int i=0; i<9; i++)
        {
            if(curves[i] == null)
                continue;
            for(MotionData.MuscleParams curve : curves[i])
                keyTimesSet.add(curve.time);
        }
        float[] keyTimes = MathFunc.timeSetToArray(keyTimesSet);
        MotionData.BoneRestData[] datas = new MotionData.BoneRestData[keyTimes.length];
        for(int i=0; i<keyTimes.length; i++)
        {
            datas[i] = new MotionData.BoneRestData();
            datas[i].time = keyTimes[i];
        }
        Vec3 pos = new Vec3();
        Vec3 scale = new Vec3();
        for(int i=0; i<9; i++)
        {
            if(curves[i]==null)
                continue;
            for(MotionData.MuscleParams curve : curves[i])
            {
                float time = curve.time;
                float value = curve.value;
                // Relies on keyTimes holding every key time gathered in the first loop.
                int index = Arrays.binarySearch(keyTimes, time);
                MotionData.BoneRestData restData = datas[index];
                Transform frame = restData.transform;
                switch(i)
                {
                    case(0):
                    {
                        frame.getPosition(pos);
                        pos.x = value;
                        frame.setPosition(pos);
                        break;
                    }
                    case(1):
                    {
                        frame.getPosition(pos);
                        pos.y = value;
                        frame.setPosition(pos);
                        break;
                    }
                    case(2):
                    {
                        frame.getPosition(pos);
                        pos.z = -value;
                        frame.setPosition(pos);
                        break;
                    }
                    case(3):
                    {
                        if(restData.rotation==null)
                            restData.rotation = new Vec3();
                        restData.rotation.x = value;
                        break;
                    }
                    case(4):
                    {
                        if(restData.rotation==null)
                            restData.rotation = new Vec3();
                        restData.rotation.y = value;
                        break;
                    }
                    case(5):
                    {
                        if(restData.rotation==null)
                            restData.rotation = new Vec3();
                        restData.rotation.z = value;
                        break;
                    }
                    case(6):
                    {
                        frame.getScale(scale);
                        scale.x = value;
                        frame.setScale(scale);
                        break;
                    }
                    case(7):
                    {
                        frame.getScale(scale);
                        scale.y = value;
                        frame.setScale(scale);
                        break;
                    }
                    case(8):
                    {
                        frame.getScale(scale);
                        scale.z = value;
                        frame.setScale(scale);
                        break;
                    }
                    default:
                } 
            }//for   
        }//for
        KeyFrame<Transform> frames = new KeyFrame<Transform>(datas.length);
        for(MotionData.BoneRestData data : datas)
        {
            Vec3 boneScale = new Vec3();
            // A zero position or a unit scale is cleared to null, so only non-default parts are
            // kept.
            if(data.transform.hasPosition())
                if(data.transform.getPosition(boneScale).isZeroVector())
                    data.transform.setPosition(null);
            if(data.transform.hasScale())
                if(data.transform.getScale(boneScale).isUnitVector())
                    data.transform.setScale(null);

            
            // Rotation is always cleared and set again only from non-zero rotation angles.
            data.transform.setRotation(null);
            if((data.rotation!=null)&&(!data.rotation.isZeroVector()))
            {
                // Built as a Y turn by -x, then an X turn by -y, then a Z turn by +z, each
                // multiplied onto the running quaternion in that order.
                Quat rotate = new Quat();
                rotate.setAxisAngle(Vec3.AXIS_Y, -data.rotation.x);
                
                Quat roll = new Quat();
                roll.setAxisAngle(Vec3.AXIS_X, -data.rotation.y);
                rotate.multiply(rotate, roll);
                
                roll.setAxisAngle(Vec3.AXIS_Z, data.rotation.z);
                rotate.multiply(rotate, roll);
                
                data.transform.setRotation(rotate);
            }
            frames.insert(data.time, data.transform);
            
        }
        return frames;
    }
    
    /**
     * Needs three whitespace-separated numbers. Extra tokens are ignored, and fewer throw
     * NoSuchElementException.
     */
    protected static Vec3 parseVec3(String value)
    {
        StringTokenizer tokens = new StringTokenizer(value);
        return new Vec3(ParserUtils.parseFloat(tokens.nextToken()),
                        ParserUtils.parseFloat(tokens.nextToken()),
                        ParserUtils.parseFloat(tokens.nextToken()));
    }
    
    /**
     * Composes bones depth-first onto the parent frame. The callback runs on a bone's frame before
     * its children compose onto that frame.
     */
    private void applyBoneFrame(MotionData.AnimBone bone, KeyFrame<Transform> parentFrame)
    {
        bone.composeWith(parentFrame);
        if(bone.callback!=null)
            bone.callback.apply(bone.result);
        for(MotionData.AnimBone child : bone.children)
            applyBoneFrame(child, bone.result);
    }
    

    
    private final void insertBoneTimes(MotionData.AnimBone bone, TreeSet<Float> keyTimes)
    {
        bone.source.insertTimes(keyTimes);
        for(MotionData.AnimBone child : bone.children)
            insertBoneTimes(child, keyTimes);
    }
    
    /**
     * Pushes the key times into an object's keyframe, its bones and its children, recursively.
     */
    private final void insertObjectTimes(MotionData.LwoItem item, TreeSet<Float> keyTimes)
    {
        item.source.insertTimes(keyTimes);
        for(MotionData.AnimBone bone : item.bones)
            insertBoneTimes(bone, keyTimes);
        for(MotionData.LwoItem child : item.children)
            insertObjectTimes(child, keyTimes);
    }
    
    private void applyParentTransforms(MotionData.LwoItem item, MotionData.LwoItem parent, boolean applyObject, boolean applyBones)
    {
        if(applyObject)
            item.composeWith((parent!=null)? parent.result : null);
        
        if(applyBones)
        {
            for(MotionData.AnimBone bone : item.rootBones)
                applyBoneFrame(bone, item.result);
        }
        
        for(MotionData.LwoItem child : item.children)
            applyParentTransforms(child, item, applyObject, applyBones);
    }
    
    /**
     * Only single-line blocks are handled here. Objects' motion and bones attach to the most
     * recently added object, and bone lines to the most recent bone. Starting a new object clears
     * the current bone, so a following ParentItem applies to the object.
     */
    private void readSceneChunks(MotionData.LwoItemList result)
        throws IOException
    {
        MotionData.AnimBone parentBone = null;
        MotionData.LwoItem parentObject = null;
        while(true)
        {
            ChunkReader.ChunkBlock block = reader.readBlock();
            if(block==null)break;
            if(block.lines.size()!=1)continue;
            ChunkReader.Chunk header = block.getLine(0);
            switch(header.kind)
            {
                case PreviewFirstFrame:
                {result.firstFrame = ParserUtils.parseInt(header.value);break;}
                case CurrentFrame:
                {ParserUtils.parseInt(header.value);break;}
                case PreviewLastFrame:
                {result.lastFrame = ParserUtils.parseInt(header.value);break;}
                case FramesPerSecond:
                {result.framesPerSecond = ParserUtils.parseInt(header.value);break;}
                case LoadObjectLayer://new object
                {
                    objectCount++; 
                    StringTokenizer tokens = new StringTokenizer(header.value);
                    tokens.nextToken();
                    parentObject = new MotionData.LwoItem(); 
                    parentObject.index = objectCount;
                    // Switching delimiters to tabs and line breaks keeps spaces, so the name is
                    // the rest of the line after the first token.
                    parentObject.itemName = tokens.nextToken("\t\n\r\f").trim();
                    result.items.add(parentObject);
                    parentBone = null;
                    break;
                }
                case ObjectMotion:
                {
                    if(parentObject==null)
                        throw new IOException("Instance not found.");
                    KeyFrame<Transform> nodeFrame = readChannelFrame(block);
                    parentObject.source = nodeFrame;
                    break;
                }
                case AddNullObject://new object
                {
                    objectCount++; //new object
                    StringTokenizer tokens = new StringTokenizer(header.value);
                    parentObject = new MotionData.LwoItem(); 
                    parentObject.index = objectCount;
                    // A null object's name is only its first token.
                    parentObject.itemName = tokens.nextToken();
                    result.items.add(parentObject);
                    parentBone = null;
                    break;
                }
                case ParentItem:
                {
                    if(parentBone==null)
                    {
                        if(parentObject==null)
                            throw new IOException("Instance not found.");
                        // Parsed as hex, so eight digits from 80000000 up overflow int and throw
                        // NumberFormatException. For an object, only bit 0x10000000 matters: when
                        // set, the low 28 bits become parentIndex, otherwise parentIndex is -1.
                        int value = Integer.parseInt(header.value, 16);
                        if((value&0x10000000) != 0)
                            parentObject.parentIndex = value&0xFFFFFFF;
                        else
                            parentObject.parentIndex = -1;
                    }
                    else
                    {
                        // For a bone, bit 0x10000000 takes the low 28 bits as parentIndex with no
                        // itemIndex. Otherwise bit 0x40000000 takes parentIndex from the low 16
                        // bits and itemIndex from bits 16 to 27, e.g. 40020005 gives 5 and 2.
                        int value = Integer.parseInt(header.value, 16);
                        if((value&0x10000000) != 0)
                        {
                            parentBone.parentIndex = value&0xFFFFFFF;
                            parentBone.itemIndex = -1;
                        }
                        else
                            if((value&0x40000000) != 0)
                            {
                                parentBone.parentIndex = value&0xFFFF;
                                parentBone.itemIndex = (value&0xFFF0000)>>16;
                            }
                            else
                            {
                                parentBone.parentIndex   = -1;
                                parentBone.itemIndex = -1;
                            }
                    }
                    break;
                }
                case AddBone:
                {
                    if(parentObject==null)
                        throw new IOException("Instance not found.");
                    boneCount++; 
                    parentBone = new MotionData.AnimBone();
                    parentBone.boneIndex = boneCount;
                    parentObject.bones.add(parentBone);
                    break;
                }
                case BoneName:
                {
                    if(parentBone==null)
                        throw new IOException("Bone not found.");
                    parentBone.name = header.value;
                    break;
                }
                case BoneRestPosition:
                {
                    if(parentBone==null)
                        throw new IOException("Bone not found.");
                    parseVec3(header.value);
                    break;
                }
                case BoneRestLength:
                {
                    if(parentBone==null)
                        throw new IOException("Bone not found.");
                    parentBone.restLength = ParserUtils.parseFloat(header.value);
                    break;
                }
                case BoneRestDirection:
                {
                    if(parentBone==null)
                        throw new IOException("Bone not found.");
                    parseVec3(header.value);
                    break;
                }
                case BoneWeightMapName:
                {
                    if(parentBone==null)
                        throw new IOException("Bone not found.");
                    parentBone.weightMapName = header.value;
                    break;
                }
                case BoneMotion:
                {
                    if(parentBone==null)
                        throw new IOException("Bone not found.");
                    KeyFrame<Transform> nodeFrame = readChannelFrame(block);
                    parentBone.source = nodeFrame;
                    break;
                }
                case GoalObject:
                {
                    if(parentBone==null)
                        throw new IOException("Bone not found.");
                    // A bone holds at most one callback.
                    if(parentBone.callback!=null)
                        throw new IOException("Multiple bone constraint not supported.");
                    int value = ParserUtils.parseInt(header.value);

                    // The stored index is one lower than written, e.g. 3 becomes 2.
                    value--;
                    parentBone.callback = new MotionData.FrameSetter(result, value);
                    break;
                }
                case BoneMuscleFlex:
                {
                    if(parentBone==null)
                        throw new IOException("Bone not found.");
                    parentBone.muscleFlex = true;
                    break;
                }
                default:
            } //switch
        }//while
        
        // Order matters: linking builds children and rootBones, which the pair collection and
        // finishScene then walk.
        linkParents(result);
        collectWeightPairs(result);
        finishScene(result);

    }
    
    private final void insertSceneTimes(MotionData.LwoItemList items, TreeSet<Float> keyTimes)
    {
        for(MotionData.LwoItem item : items.items)
            insertObjectTimes(item, keyTimes);

    }
    
    /**
     * Pairs each muscleFlex bone with each of its muscleFlex children. A pair is marked solved only
     * when neither keyframe has exactly one key. Recursion continues into all children either way.
     */
    private void collectBoneWeightPairs(MotionData.LwoItemList scene, MotionData.LwoItem object, MotionData.AnimBone bone)
    {
        if(bone.muscleFlex)
        {
            for(MotionData.AnimBone child : bone.children)
            {
                if(child.muscleFlex)
                {
                    MotionData.MuscleSolver muscle = new MotionData.MuscleSolver(bone, child);
                    if((bone.source.size()!=1)&&(child.source.size()!=1))
                        muscle.solved = true;
                    else
                        muscle.solved = false;
                    object.muscles.add(muscle);
                }
                collectBoneWeightPairs(scene, object, child);
            }
            return;
        }
        for(MotionData.AnimBone child : bone.children)
            collectBoneWeightPairs(scene, object, child);
    }

    
    private void linkParents(MotionData.LwoItemList scene)
    {
        // rootItems starts as all items, and each item whose parent is found is removed. It ends
        // holding the roots, including items whose parentIndex matches no item.
        scene.rootItems = scene.items.clone();
        for(MotionData.LwoItem item : scene.items)
        {
            if(item.parentIndex==-1)
                continue;
            for(MotionData.LwoItem parent : scene.items)
            {
                if(item.parentIndex==parent.index)
                {
                    parent.children.add(item);
                    scene.rootItems.remove(item);
                    break;
                }
            }
        }
        // rootBones likewise ends holding the bones with no parent bone in this object. A bone is
        // linked only when its parentIndex equals this item's index and its itemIndex matches a
        // boneIndex.
        for(MotionData.LwoItem item : scene.items)
        {
            item.rootBones = item.bones.clone();
            for(MotionData.AnimBone bone : item.bones)
            {
                if(bone.parentIndex == item.index)//the bone belongs to this object
                {
                    if(bone.itemIndex != -1)//the bone has a parent bone
                    {
                        for(MotionData.AnimBone parent : item.bones)
                        {
                            if(bone.itemIndex == parent.boneIndex)
                            {
                                parent.children.add(bone);
                                item.rootBones.remove(bone);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
    
    private void collectWeightPairs(MotionData.LwoItemList scene)
    {
        for(MotionData.LwoItem item : scene.items)
            for(MotionData.AnimBone bone : item.rootBones)
                collectBoneWeightPairs(scene, item, bone);
    }
    
    private void finishScene(MotionData.LwoItemList scene)
    {
        TreeSet<Float> keyTimes = new TreeSet<Float>();
        for(MotionData.LwoItem obj : scene.items)
        {
            if(obj.source!=null)
                obj.source.listKeyTimes(keyTimes);
            for(MotionData.AnimBone bone : obj.bones)
            {
                if(bone.source!=null)
                    bone.source.listKeyTimes(keyTimes);
            }
        }
        
        float[] keyTimesArray = MathFunc.timeSetToArray(keyTimes);
        scene.firstKeyIndex = 0;
        // lastKeyIndex starts at the last key index, which is -1 when no item has keys.
        scene.lastKeyIndex = keyTimesArray.length-1;
        // The two indices are searched only when framesPerSecond is non-zero. firstFrame and
        // lastFrame are divided by it to match the key times, with a 0.001 tolerance. Example:
        // firstFrame 30, framesPerSecond 30 and keys {0, 0.5, 1, 2} give inFrame 1 and
        // firstKeyIndex 2 (first key at or after inFrame); lastFrame 30 gives lastKeyIndex 2
        // (last key at or before outFrame).
        if(scene.framesPerSecond!=0)//generate key indices
        {
            float inFrame = (float)scene.firstFrame/(float)scene.framesPerSecond;
            float outFrame = (float)scene.lastFrame/(float)scene.framesPerSecond;
            //find firstKeyIndex
            for(int i=0; i<keyTimesArray.length; i++)
                if(inFrame-keyTimesArray[i]<0.001f)
                {
                    scene.firstKeyIndex = i;
                    break;
                }
            //find lastKeyIndex
            for(int i=keyTimesArray.length-1; i>=0; i--)
                if(keyTimesArray[i]-outFrame<0.001f)
                {
                    scene.lastKeyIndex = i;
                    break;
                }
        }
            
        // Every object and bone keyframe gets every scene key time before any transform is
        // composed.
        insertSceneTimes(scene, keyTimes);
        // Object transforms are applied across all roots before any bone pass, because bones
        // compose onto item.transform.
        for(MotionData.LwoItem obj : scene.rootItems)
            applyParentTransforms(obj, null, true, false);
        for(MotionData.LwoItem obj : scene.rootItems)
            applyParentTransforms(obj, null, false, true);
        // Muscles are solved last, after all frames are composed.
        for(MotionData.LwoItem obj : scene.items)
        {
            for(MotionData.MuscleSolver muscle : obj.muscles)
                muscle.solve();
        }
    }
    
    public final MotionData.LwoItemList readScene(Stream input, ModelReaderSettings settings)
        throws IOException
    {
        this.reader = new ChunkReader(input);
        try
        {
            boolean processed = false;
            // The stream opened by the constructor is closed and replaced by a fresh one from
            // source.open().
            reader.close();
            reader.setInput(reader.source.open());
            settings.fireStreamAccess_(input);
            // Every line before the LWSC header is skipped, and a file without one is rejected.
            while(!processed)
            {
                ChunkReader.ChunkBlock block = reader.readBlock();
                if(block==null)
                    break;
                if(block.lines.size() != 1)
                    continue;
                switch(block.getLine(0).kind)
                {
                    case LWSC:
                    {processed = true; break;}
                    default:
                }
            }
            if(!processed)
                throw new IOException("LWS file format not supported.");
            MotionData.LwoItemList result = new MotionData.LwoItemList(); 
            readSceneChunks(result);
            return result;
        }
        finally
        {
            // The reader field is shared per instance and cleared here, so one instance reads one
            // scene at a time.
            reader.close();
            reader = null; 
        }
    }
}
