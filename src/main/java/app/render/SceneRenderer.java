package app.render;

import com.ixledex.camera.View;
import com.ixledex.gamekit.GameObject;
import com.ixledex.gamekit.component.ILightComponent;
import com.ixledex.gamekit.component.RenderableComponent;
import com.ixledex.gamekit.component.container.ILightContainer;
import com.ixledex.light.ILight;
import com.ixledex.light.LightType;
import com.ixledex.light.Lights;
import com.ixledex.math.Mat4x4;
import com.ixledex.renderer.RenderOptions;
import com.ixledex.scene.visibility.Visibility;
import com.ixledex.util.Array;
import com.ixledex.util.IVisitor;
import com.ixledex.util.StackGarbager;
import com.ixledex.visibility.CullTest;
import com.ixledex.visibility.IBoundable;
import com.ixledex.visibility.ICullable;
import com.ixledex.visibility.ICullableNode;
import com.ixledex.visibility.IVolume;
import com.ixledex.visibility.OrientedVolume;
import com.ixledex.visibility.VolumeOptions;

import java.util.Comparator;
import java.util.HashMap;

/**
 * Collects visible render items and active lights for a view. Items come from renderItemPool and
 * stay in visibleItems until reset returns them.
 */
public final class SceneRenderer {
  public View view;

  /**
   * alloc returns null when the pool is empty, so callers create a new RenderItem in that case.
   */
  final StackGarbager<RenderItem> renderItemPool = new StackGarbager<>(null);

  /** Collection of visible lights for the scene. */
  public final Lights<ILight> visibleLights = new Lights<>();
  /**
   * Sort order for lights. All directional lights on top, the rest by descending value in the
   * distance map.
   */
  public final LightComparator lightSorter = new LightComparator();

  /** Render items that passed culling. */
  public final Array<RenderItem> visibleItems = new Array<>(128);

  /** The visitor to collect render items and lights */
  public final LightCollector lightCollector = new LightCollector();

  /** Contains the main visibility adapter for culling */
  public final Visibility visibility;

  /** If true culling is enabled */
  public boolean cullingEnabled;

  /** The render options respectively setting the renderer to render normal */
  public RenderOptions renderOptions;

  /** The render options respectively setting the renderer to render in picking mode */
  final RenderOptions pickingOptions;

  public SceneRenderer() {
    this.visibility = new Visibility();
    this.visibility.setFrustumCullingMaxDepth(0);
    this.cullingEnabled = true;

    this.renderOptions = new RenderOptions();
    // Picking uses its own options object, so turning picking on never touches renderOptions.
    this.pickingOptions = new RenderOptions();
    this.pickingOptions.setPicking(true);
  }

  /**
   * Reset renderer state. Releases all visible RenderItems to the pool and removes all visible
   * lights.
   */
  public final void reset() {
    while (!this.visibleItems.isEmpty()) releaseItem(this.visibleItems.removeLast());
    // Items are popped from the end until the list is empty, and every one goes back to the pool
    // before the lights are cleared.
    this.visibleLights.removeAll();
  }
  /**
   * Releases the data of a RenderItem and returns it to the pool. Only for internal use.
   */
  final void releaseItem(RenderItem ret) {
    // Dropping the node and the lights means a pooled item keeps no scene references and starts
    // empty when it is reused.
    ret.cullable = null;
    ret.lights.removeAll();
    this.renderItemPool.free(ret);
  }

  /** Comparator for lights used to sort them. */
  public static final class LightComparator implements Comparator {
    public HashMap<ILight, Float> distances = new HashMap<ILight, Float>();

    private LightComparator() {}

    @Override
    public final int compare(Object l1, Object l2) {
      ILight a = (ILight) l1;
      ILight b = (ILight) l2;

      // The arguments are swapped so directional lights sort first. With a directional and b not,
      // compare(false, true) gives -1 and a comes first.
      int directionalComparisonResult =
          Boolean.compare(
              b.getLightType() == LightType.Directional, a.getLightType() == LightType.Directional);
      if (directionalComparisonResult == 0) {
        // Swapped again for descending distance. Both lights need an entry in distances, because a
        // missing one yields null and unboxing throws NullPointerException.
        return distances.get(b).compareTo(distances.get(a));
      } else {
        return directionalComparisonResult;
      }
    }
  }

  /** Container class for RenderItem data. */
  public static final class RenderItem implements IBoundable {

    public ICullable cullable;
    public Mat4x4 worldMatrix;

    Mat4x4 renderMatrix; // node matrix, multiplied with the world matrix if there is one
    final Mat4x4 worldMatrixTemp = new Mat4x4();
    final Mat4x4 tempMatrix = new Mat4x4();

    public final Lights<ILight> lights = new Lights<>();

    private RenderItem() {}

    @Override
    public final IVolume<?> getVolume(int options) {
      // The volume is always requested in oriented form. If the caller did not ask for oriented,
      // it is wrapped with renderMatrix. cullable must be set.
      IVolume<?> vol = this.cullable.getVolume(VolumeOptions.withOrientedFlag(options));

      if (!VolumeOptions.hasOrientedFlag(options)) {
        vol = OrientedVolume.of(vol, this.renderMatrix);
      }

      return vol;
    }
  }

  /**
   * Visitor for game objects that collects visible render items and active lights.
   */
  public final class LightCollector implements IVisitor {

    private SceneRenderer owner = SceneRenderer.this;
    /**
     * One buffer serves both component queries through unchecked casts. It must be cleared after
     * each use so the second query starts empty.
     */
    private final Array<? extends Object> componentBuffer = new Array<>();

    private LightCollector() {}

    /**
     * Collect all active lights with the passed collection
     *
     * @param lights The collection to scan for lights.
     */
    private final void addLights(Iterable<? extends ILight> lights) {
      for (ILight curLight : lights) {
        if (curLight.isVisible()) {
          curLight.updateToView(owner.view);
          owner.visibility.cull(curLight);

          // A light is added only after it has been updated to the view and culled, and only if it
          // is then active.
          if (curLight.isLightActive()) {
            owner.visibleLights.addLight(curLight);
          }
        }
      }
    }

    @SuppressWarnings("unchecked")
    @Override
    public final boolean visit(Object visitable) {
      GameObject object = (GameObject) visitable;
      boolean visible = object.isNodeVisible();
      // An invisible node returns false. A visible node that is not ready returns true without
      // collecting anything.
      if (!visible || !object.isReady()) return visible;
      RenderableComponent renderable = object.renderable;
      if (renderable != null) {
        final ICullableNode node = renderable.getRenderable();

        if (node.isVisible()) {
          // Item
          RenderItem thisItem = owner.renderItemPool.alloc();
          if (thisItem == null) {
            thisItem = new RenderItem();
          }

          // The matrices are written into the item's own temporaries. getWorldMatrix may return
          // null, and then the node matrix is used alone.
          Mat4x4 worldMatrix = object.getWorldMatrix(thisItem.worldMatrixTemp);
          Mat4x4 matrix = node.getMatrix(thisItem.tempMatrix);
          thisItem.cullable = node;
          thisItem.worldMatrix = worldMatrix;
          thisItem.renderMatrix = matrix;
          // The node matrix and the world matrix are combined in place in tempMatrix.
          if (thisItem.worldMatrix != null)
            thisItem.renderMatrix =
                thisItem.tempMatrix.multiply(thisItem.worldMatrix, thisItem.tempMatrix);

          // Items that fail culling go straight back to the pool, so visibleItems holds only
          // visible ones.
          if (owner.visibility.cull(renderable) == CullTest.Visible)
          {
            owner.visibleItems.add(thisItem);
          } else {
            // not visible: return the item to the pool
            owner.releaseItem(thisItem);
          }
        }
      }

      // get all active lights
      Class lightInterface = ILightComponent.class;
      Array<? extends ILightComponent> components = (Array<? extends ILightComponent>) componentBuffer;
      object.getComponents(lightInterface, components);
      addLights(components);
      components.clear();

      lightInterface = ILightContainer.class;
      Array<? extends ILightContainer> containers = (Array<? extends ILightContainer>) componentBuffer;

      object.getComponentsFromInterface(lightInterface, containers);
      for (int i = 0; i < containers.size(); i++) {
        addLights(containers.get(i).getLights());
      }
      containers.clear();

      return visible;
    }
  }
}
