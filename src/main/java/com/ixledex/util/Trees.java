/*
 * Static helpers that walk trees of nodes exposing a child count and indexed children, using
 * explicit stacks instead of recursion. Pre-order walks push a node's children in reverse index
 * order, so popping yields them first to last; visit, find, mapFilter and TreeIterator all work
 * this way. pathFrom and UpwardIterator instead peek at the stack and compare each node with the
 * one examined before it to decide whether to descend, move to the next sibling or climb, so the
 * stack always holds the path from the root to the current node. The returned Iterables are lazy
 * and build a fresh iterator on each call.
 */
package com.ixledex.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

import app.render.LeafTreeFilter;
import app.render.TreeValueConverter;
import app.render.TreeValueFilter;

public class Trees
{
   private Trees()
   {
   }

   /**
    * Pushing the last child first leaves the first child on top, so pops come out in child index
    * order.
    */
   private static <T extends ITree<T>> void pushChildrenReversed(
         Array<T> pStack,
         T pTree)
   {
      for (int i = pTree.getNumChilds() - 1; i >= 0; i--)
      {
         pStack.push(pTree.getChild(i));
      }
   }

   /**
    * Pre-order walk in which the visitor's boolean result decides whether a node's children are
    * walked; false prunes that subtree. With visitRoot false the root is not visited but its
    * children still are. The cast to U is unchecked, so the visitor must accept every node type
    * the tree holds.
    */
   private static final <T extends ITree<T>, U extends T> void traverse(
         T pTree,
         IVisitor<U> pVisitor,
         boolean visitRoot)
   {
      Array<T> stack = new Array<T>();
      if (visitRoot)
      {
         stack.push(pTree);
      }
      else
      {
         pushChildrenReversed(stack, pTree);
      }

      while (!stack.isEmpty())
      {
         T item = stack.pop();
         if (pVisitor.visit((U) item))
         {
            pushChildrenReversed(stack, item);
         }
      }
   }

   /**
    * Counts the edges from pParent down to pChild by the length of the path pathFrom finds. Equal
    * nodes give 0, and a child not below pParent leaves that path empty and gives -1.
    */
   public static final <T extends ITree<T>> int distance(
         T pParent,
         T pChild)
   {
      return pathFrom(pParent, pChild).size() - 1;
   }

   /**
    * Returns the first node the filter accepts in pre-order (a node before its children, children
    * in index order), or null when none is accepted.
    */
   public static final <T extends ITree<T>> T find(
         T pTree,
         IFilter<T> pFilter)
   {
      Array<T> stack = new Array<T>();
      stack.push(pTree);

      while (!stack.isEmpty())
      {
         T item = stack.pop();
         if (pFilter.accept(item))
         {
            return item;
         }

         pushChildrenReversed(stack, item);
      }

      return null;
   }

   public static final <V> Tree<V> findValue(
         Tree<V> pTree,
         V pValue)
   {
      return Trees.<Tree<V>> find(pTree, new TreeValueFilter<V>(pValue));
   }

   /**
    * Compares by identity, not equals, so an equal but distinct node is not found; a null parent
    * or an absent child yields -1.
    */
   public static final int indexOfChild(
         ITree<?> pParent,
         ITree<?> pChild)
   {
      if (pParent != null)
      {
         int count = pParent.getNumChilds();
         for (int i = 0; i < count; i++)
         {
            if (pParent.getChild(i) == pChild)
            {
               return i;
            }
         }
      }

      return -1;
   }

   /**
    * True only for strict descendants, since distance is 0 for the node itself and -1 for
    * unrelated nodes.
    */
   public static final <T extends ITree<T>> boolean isParentOf(
         T pParent,
         T pChild)
   {
      return Trees.distance(pParent, pChild) > 0;
   }

   public static final <V> Iterable<Tree<V>> leafs(
         Tree<V> pTree)
   {
      return Trees.<Tree<V>> listFilter(pTree, new LeafTreeFilter<V>());
   }

   public static final <T extends ITree<T>> Iterable<T> list(
         T pTree)
   {
      return new TreeIterable<T>(pTree, true, null);
   }

   /**
    * With pAddRoot false the root is left out, but all its descendants are still listed.
    */
   public static final <T extends ITree<T>> Iterable<T> list(
         T pTree,
         boolean pAddRoot)
   {
      return new TreeIterable<T>(pTree, pAddRoot, null);
   }

   public static final <T extends ITree<T>> Iterable<T> listFilter(
         T pTree,
         IFilter<T> pFilter)
   {
      return new TreeIterable<T>(pTree, true, pFilter);
   }

   public static final <T extends ITree<T>> Iterable<T> listUp(
         T pTree)
   {
      return new UpwardIterable<T>(pTree);
   }

   public static final <V> Iterable<V> listValues(
         Tree<V> pTree)
   {
      return Trees.<V> listValues(pTree, true);
   }

   /**
    * Nodes are listed in pre-order and each is mapped through TreeValueConverter, so the values
    * come in the same order as list gives.
    */
   public static final <V> Iterable<V> listValues(
         Tree<V> pTree,
         boolean pAddRoot)
   {
      return Iterables.map(Trees.<Tree<V>> list(pTree, pAddRoot),
            new TreeValueConverter<V>());
   }

   public static final <T extends ITree<T>, U extends ITree<U>> U map(
         T pTree,
         IConverter<U, T> pConverter)
   {
      return Trees.<T, U> mapFilter(pTree, pConverter, null);
   }

   /**
    * Builds a new tree by converting each source node and adding the result to its converted
    * parent. Two parallel stacks hold each pending source node and the converted node it must
    * join; a null parent marks the root. A node the filter rejects is dropped with its whole
    * subtree, because its children are never pushed; if the root is rejected the result is null.
    */
   public static final <T extends ITree<T>, U extends ITree<U>> U mapFilter(
         T pTree,
         IConverter<U, T> pConverter,
         IFilter<T> pFilter)
   {

      Traversal<T, U> traversal = new Traversal();

      boolean isTraversalConverter;

      // A converter implementing ITreeConverter receives the traversal, so inside convert
      // getParent reports the converted parent of the node being converted.
      if (pConverter instanceof ITreeConverter<?, ?>)
      {
         isTraversalConverter = true;
         ((ITreeConverter<U, T>) pConverter).setContext(traversal);
      }
      else
      {
         isTraversalConverter = false;
      }

      traversal.stack.push(pTree);
      traversal.parentStack.push(null);

      U head = null;
      while (!traversal.stack.isEmpty())
      {
         T item = traversal.stack.pop();
         U parent = traversal.parentStack.pop();

         if ((pFilter == null) || pFilter.accept(item))
         {
            // Set before convert so the converter sees the right parent; it is null while the root
            // is converted.
            traversal.parent = parent;

            U child = pConverter.convert(item);
            if (parent == null)
            {
               head = child;
            }
            else
            {
               parent.addChild(child);
            }

            int count = item.getNumChilds();
            // Children are pushed in reverse with the same converted parent, so they are converted
            // and added to that parent in index order.
            for (int i = count - 1; i >= 0; i--)
            {
               traversal.stack.push(item.getChild(i));
               traversal.parentStack.push(child);
            }
         }
      }

      // Clears the context afterwards so the converter no longer refers to this traversal.
      if (isTraversalConverter)
      {
         ((ITreeConverter<U, T>) pConverter).setContext(null);
      }

      return head;
   }

   // Depth-first walk that keeps the current path from the root on the stack.
   public static final <T extends ITree<T>> Array<T> pathFrom(
         T pRoot,
         T pTarget)
   {
      // The stack is returned as it stands: root first and pTarget last when found. When pTarget
      // is not in the tree, every node is popped and an empty array comes back.
      Array<T> stack = new Array<T>();
      stack.push(pRoot);

      T last = null;

      while (!stack.isEmpty())
      {
         T item = stack.peek();
         if (item == pTarget)
         {
            break;
         }

         // If item is a child of the previously examined node, or this is the first step, the walk
         // just descended and pushes item's first child. A leaf pushes nothing, so on the next
         // step it is compared with itself, falls into the else branch and is popped.
         if ((last == null) || (indexOfChild(last, item) >= 0))
         {
            if (item.getNumChilds() > 0)
            {
               stack.push((item).getChild(0));
            }
         }
         else
         {
            // Returning from child last: move to its next sibling, or pop item when last was its
            // final child. Example with root R, children A and B, target B: R pushes A, A is
            // popped, R pushes B, and the result is [R, B].
            int index = indexOfChild(item, last);
            if ((index < 0) || (index + 1 >= item.getNumChilds()))
            {
               stack.pop();
            }
            else
            {
               stack.push((item).getChild(index + 1));
            }
         }

         last = item;
      }

      return stack;
   }

   public static final <T extends ITree<T>> void visit(
         T pTree,
         IVisitor<T> pVisitor)
   {
      traverse(pTree, pVisitor, true);
   }

   /**
    * The value the visitor returns for a node is passed as data to each of that node's children,
    * so data flows down each path from pData at the root. Every node is visited; nothing is
    * pruned.
    */
   public static final <T extends ITree<T>, U> void visit(
         T pRoot,
         U pData,
         IVisitor2<T, U> pVisitor)
   {
      Array<T> stack = new Array<T>();
      Array<U> stackData = new Array<U>();

      stack.push(pRoot);
      stackData.push(pData);

      while (!stack.isEmpty())
      {
         T item = stack.pop();
         U data = stackData.pop();

         U newData = pVisitor.visit(item, data);
         for (int i = item.getNumChilds() - 1; i >= 0; i--)
         {
            stack.push(item.getChild(i));
            stackData.push(newData);
         }
      }
   }

   public static final <T extends ITree<T>> void visitIgnoreRoot(
         T pTree,
         IVisitor<? extends T> pVisitor)
   {
      traverse(pTree, pVisitor, false);
   }

   /**
    * State of one mapFilter run: the pending source nodes, the converted parents they will be
    * added to, and the parent of the node now being converted.
    */
   public static class Traversal<T, U>
   {
      protected final Array<T> stack;
      protected final Array<U> parentStack;
      protected U parent;

      public Traversal()
      {
         stack = new Array<T>();
         parentStack = new Array<U>();
      }

      public final U getParent()
      {
         return parent;
      }
   }

   /**
    * The type parameters are swapped here, so the traversal holds source nodes of type R and
    * converted parents of type T.
    */
   public interface ITreeConverter<T, R> extends IConverter<T, R>
   {
      public abstract void setContext(Traversal<R, T> pContext);
   }

   static final class TreeIterable<T extends ITree<T>> implements Iterable<T>
   {
      private final T root;
      private final boolean addRoot;
      private final IFilter<T> filter;

      public TreeIterable(
            T pRoot,
            boolean pAddRoot,
            IFilter<T> pFilter)
      {
         root = pRoot;
         addRoot = pAddRoot;
         filter = pFilter;
      }

      @Override
      public final Iterator<T> iterator()
      {
         return new TreeIterator<T>(root, addRoot, filter);
      }
   }

   /**
    * Lazy pre-order iterator: a node's children are pushed only when the following element is
    * sought, so children added to a returned node before then are still walked.
    */
   static final class TreeIterator<T extends ITree<T>> implements Iterator<T>
   {
      private final Array<T> stack;
      private final T root;
      private T next;
      private final boolean addRoot;
      private final IFilter<T> filter;
      private T lastVisited;

      public TreeIterator(
            T pRoot,
            boolean pAddRoot,
            IFilter<T> pFilter)
      {
         root = pRoot;
         addRoot = pAddRoot;
         filter = pFilter;

         stack = new Array<T>();
         stack.push(root);
      }

      @Override
      public final boolean hasNext()
      {
         // Children of the last examined node are pushed even when that node was rejected by the
         // filter or the root check, so rejection hides a node but not its descendants.
         while (next == null)
         {
            if (lastVisited != null)
            {
               for (int i = lastVisited.getNumChilds() - 1; i >= 0; i--)
               {
                  stack.push(lastVisited.getChild(i));
               }

               lastVisited = null;
            }

            if (stack.isEmpty())
            {
               break;
            }

            T item = stack.pop();
            if ((addRoot || (item != root)) &&
                  ((filter == null) || filter.accept(item)))
            {
               next = item;
            }

            lastVisited = item;
         }

         return next != null;
      }

      @Override
      public final T next()
      {
         // Filling next through hasNext lets next work without a prior hasNext call; once the walk
         // is exhausted, next stays null and the call throws.
         hasNext();

         T item = next;
         next = null;
         if (item == null)
         {
            throw new NoSuchElementException();
         }

         return item;
      }

      @Override
      public final void remove()
      {
         throw new UnsupportedOperationException();
      }
   }

   static final class UpwardIterable<T extends ITree<T>> implements Iterable<T>
   {
      private final T root;

      public UpwardIterable(
            T pRoot)
      {
         root = pRoot;
      }

      @Override
      public final Iterator<T> iterator()
      {
         return new UpwardIterator<T>(root);
      }
   }

   // Post-order iteration: every node is returned after all of its children.
   static final class UpwardIterator<T extends ITree<T>> implements Iterator<T>
   {
      private final Array<T> stack;
      private final boolean addRoot;
      private final T start;
      private final IFilter<T> filter;

      private T last;
      private T ready;

      public UpwardIterator(
            T pStart)
      {
         start = pStart;
         addRoot = true;
         filter = null;

         stack = new Array<T>();
         stack.push(start);
      }

      @Override
      public final boolean hasNext()
      {
         // Same peek-and-compare walk as pathFrom, but a node is emitted when popped, which
         // happens only after its last child is finished. Example: root R with children A and B
         // yields A, B, R.
         while ((ready == null) && (stack.isEmpty() == false))
         {
            T item = stack.peek();

            if ((last == null) || (Trees.indexOfChild(last, item) >= 0))
            {
               if (item.getNumChilds() > 0)
               {
                  stack.push(item.getChild(0));
               }
            }
            else
            {
               int index = Trees.indexOfChild(item, last);
               if ((index < 0) || (index + 1 >= item.getNumChilds()))
               {
                  stack.pop();

                  ready = item;
               }
               else
               {
                  stack.push(item.getChild(index + 1));
               }
            }

            last = item;
         }

         return ready != null;
      }

      @Override
      public final T next()
      {
         hasNext();

         T item = ready;
         ready = null;

         if (item == null)
         {
            throw new NoSuchElementException();
         }

         return item;
      }

      @Override
      public final void remove()
      {
         throw new UnsupportedOperationException();
      }

   }
}
