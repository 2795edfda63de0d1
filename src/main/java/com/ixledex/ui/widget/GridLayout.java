/*
 * Lays out a panel's visible widgets on a grid of columns and rows. Each widget is placed by its
 * constraint's cell, span, weights, fill flags and anchor. Both public methods first measure the
 * grid: they find the range of cells in use, then size each column and row from the widgets'
 * preferred sizes, fitting narrow spans before wide ones and taking track weights from the
 * narrowest spans. resolve then stretches or shrinks weighted tracks to meet the panel's minimum
 * content size, places and sizes every widget, and finally sizes the panel; resolveMinViewport
 * stops after measuring. All track arrays are static and shared by every instance and call, so
 * prepareTracks must run before each measurement.
 */
package com.ixledex.ui.widget;

import com.ixledex.camera.Viewport;
import com.ixledex.math.MathFunc;
import com.ixledex.math.Point;
import com.ixledex.math.Size;

public class GridLayout implements ILayout {

	/**
	 * Scratch objects that resolve reuses to pass sizes to anchors and read offsets back, so no
	 * objects are allocated per widget.
	 */
	private static final Point offset = new Point();
	private static final Size contentSize = new Size();
	private static final Size widgetSize = new Size();
	private static final Point widgetOffset = new Point();
	private static final Size freeSize = new Size();
	private static final Size baseSize = new Size();
	/**
	 * Current length of the column and row track arrays; -1 before the first call, so the first
	 * prepareTracks always allocates.
	 */
	private static int columnCapacity = -1;
	private static int rowCapacity = -1;
	/**
	 * Column tracks, indexed from the leftmost used column: width, smallest max width among
	 * widgets measured into it, weight, and x offset from the grid's left edge.
	 */
	private static int[] columnWidths = null;
	private static int[] columnMaxWidths = null;
	private static float[] columnWeights = null;
	private static int[] columnOffsets = null;
	/**
	 * Row tracks, indexed from the topmost used row, with the same meaning as the column arrays
	 * but vertical.
	 */
	private static int[] rowHeights = null;
	private static int[] rowMaxHeights = null;
	private static float[] rowWeights = null;
	private static int[] rowOffsets = null;

	/*
	 * Prepare tracks in columns and rows. Getting and allocating new arrays if needed.
	 */
	private static void prepareTracks(int numColumns, int numRows) {
		// Arrays only ever grow. Fresh arrays are zero-filled, so their max sizes start at 0,
		// which the measuring code treats as unset. Reused arrays are reset only up to the
		// requested count, and offsets are not reset because resolve writes them before reading.
		if (columnCapacity<numColumns) {
			columnWidths = new int[numColumns];
			columnMaxWidths = new int[numColumns];
			columnWeights = new float[numColumns];
			columnOffsets = new int[numColumns];
			columnCapacity = numColumns;
		} else {
			for (int i=0; i<numColumns; i++) {
				columnWidths[i] = 0;
				columnMaxWidths[i] = Integer.MAX_VALUE;
				columnWeights[i] = 0;
			}
		}
		if (rowCapacity<numRows) {
			rowHeights = new int[numRows];
			rowMaxHeights = new int[numRows];
			rowWeights = new float[numRows];
			rowOffsets = new int[numRows];
			rowCapacity = numRows;
		} else {
			for (int i=0; i<numRows; i++) {
				rowHeights[i] = 0;
				rowMaxHeights[i] = Integer.MAX_VALUE;
				rowWeights[i] = 0;
			}
		}
	}

	@Override
	public void resolve(Panel panel) {
		synchronized(panel) {
			int numWidgets = panel.getNumWidgets();
			int viewportBorderWidth = panel.getViewportBorderWidth();
			int viewportBorderHeight = panel.getViewportBorderHeight();
			// Content limits exclude the viewport border. The max is clamped to 0, and 0 later
			// means no limit. The min is the larger of preferred and on-screen size, and it is the
			// target that weighted tracks are stretched or shrunk toward.
			int contentMaxWidth = MathFunc.max(panel.getMaxWidth()-viewportBorderWidth, 0);
			int contentMaxHeight = MathFunc.max(panel.getMaxHeight()-viewportBorderHeight, 0);
			int contentMinWidth = MathFunc.max(panel.getPreferredWidth(), panel.getWidthOnScreen())-viewportBorderWidth;
			int contentMinHeight = MathFunc.max(panel.getPreferredHeight(), panel.getHeightOnScreen())-viewportBorderHeight;
			int neededWidth = 0;
			int neededHeight = 0;
			int width = 0;
			int height = 0;
			// Sentinels that the first visible widget replaces; they are read only when at least
			// one widget is visible.
			int maxGridY = -Integer.MAX_VALUE;
			int minGridY = Integer.MAX_VALUE;
			int maxGridHeight = -Integer.MAX_VALUE;
			int minGridHeight = Integer.MAX_VALUE;
			int maxGridX = -Integer.MAX_VALUE;
			int minGridX = Integer.MAX_VALUE;
			int maxGridWidth = -Integer.MAX_VALUE;
			int minGridWidth = Integer.MAX_VALUE;
			int visibleWidgets = 0;
			// find bounds of grid
			for (int i=0; i<numWidgets; i++) {
				Widget widget = panel.getWidget(i);
				if (widget!=null
						&& widget.isVisibleHerited()) {
					visibleWidgets++;
					Constraint constraint = widget.getConstraint();
					int gx = constraint.gridX;
					int gy = constraint.gridY;
					minGridX = MathFunc.min(minGridX, gx);
					// Last column the widget covers: gridX 2 with gridWidth 3 reaches column 4.
					maxGridX = MathFunc.max(maxGridX, gx+constraint.gridWidth-1);
					minGridWidth = MathFunc.min(minGridWidth, constraint.gridWidth);
					maxGridWidth = MathFunc.max(maxGridWidth, constraint.gridWidth);
					minGridY = MathFunc.min(minGridY, gy);
					maxGridY = MathFunc.max(maxGridY, gy+constraint.gridHeight-1);
					minGridHeight = MathFunc.min(minGridHeight, constraint.gridHeight);
					maxGridHeight = MathFunc.max(maxGridHeight, constraint.gridHeight);
				}
			}
			if (visibleWidgets>0) {
				// Counts cover every index between the extremes, so a column or row that no widget
				// uses still gets a track, normally of size 0.
				int nc = maxGridX-minGridX+1;
				int nr = maxGridY-minGridY+1;
				prepareTracks(nc, nr);
				// Local copies are taken only after prepareTracks, because it may replace the
				// static arrays.
				int[] columnWidths = GridLayout.columnWidths;
				int[] rowHeights = GridLayout.rowHeights;
				// horizontal preferred size
				for (int gridWidth=minGridWidth; gridWidth<=maxGridWidth; gridWidth++) {
					for (int i=0; i<numWidgets; i++) {
						Widget widget = panel.getWidget(i);
						if (widget!=null
								&& widget.isVisibleHerited()) {
							Constraint constraint = widget.getConstraint();
							if (constraint.gridWidth==gridWidth) {
								int column = constraint.gridX-minGridX;
								float weightX = constraint.weightX;
								int gw = constraint.gridWidth;
								int widgetWidth = widget.getPreferredWidth();
								int maxWidgetWidth = widget.getMaxWidth();
								// check available width
								float sumWeights = 0f;
								// Shortfall between the widget's preferred width and what its
								// spanned columns already give; nothing changes unless it is
								// positive.
								int availableWidth = widgetWidth;
								for (int k=0; k<gw; k++) {
									availableWidth -= columnWidths[column+k];
									sumWeights += columnWeights[column+k];
								}
								// Without weights each spanned column is raised to an even share,
								// with the division remainder going to the first column: width 10
								// over 3 columns gives at least 4, 3 and 3.
								int colWidth = widgetWidth/gw;
								int diffWidth = widgetWidth-colWidth*gw;
								int restWidth = availableWidth;
								for (int k=0; k<gw; k++) {
									if (availableWidth>0) {
										if (sumWeights==0) {
											columnWidths[column+k] = MathFunc.max(columnWidths[column+k], colWidth+((k==0) ? diffWidth : 0));
										} else {
											// With weights the shortfall is split by weight and
											// truncated: shortfall 10 over weights 1 and 2 gives 3
											// and 6, and the leftover 1 goes to the first column
											// below.
											int sw = (int)(availableWidth*columnWeights[column+k]/sumWeights);
											restWidth -= sw;
											columnWidths[column+k] += sw;
										}
										// A column's max width becomes the smallest max width of
										// the widgets that grew it; 0 counts as unset and takes
										// the widget's value.
										columnMaxWidths[column+k] = columnMaxWidths[column+k]!=0 ? MathFunc.min(columnMaxWidths[column+k], maxWidgetWidth) : maxWidgetWidth;
									}
									// Weights come only from widgets of the smallest span, divided
									// evenly over that span, so wider widgets never change them.
									if (gridWidth==minGridWidth) {
										columnWeights[column+k] = MathFunc.max(columnWeights[column+k], weightX/(float)gw);
									}
								}
								if (availableWidth>0 && sumWeights!=0 && restWidth!=0) {
									columnWidths[column] += restWidth;
								}
							}
						}
					}
				}
				// vertical preferred size
				for (int gridHeight=minGridHeight; gridHeight<=maxGridHeight; gridHeight++) {
					for (int i=0; i<numWidgets; i++) {
						Widget widget = panel.getWidget(i);
						if (widget!=null
								&& widget.isVisibleHerited()) {
							Constraint constraint = widget.getConstraint();
							if (constraint.gridHeight==gridHeight) {
								int row = constraint.gridY-minGridY;
								float weightY = constraint.weightY;
								int gh = constraint.gridHeight;
								int widgetHeight = widget.getPreferredHeight();
								int maxWidgetHeight = widget.getMaxHeight();
								// check available height
								float sumWeights = 0f;
								int availableHeight = widgetHeight;
								for (int k=0; k<gh; k++) {
									availableHeight -= rowHeights[row+k];
									sumWeights += rowWeights[row+k];
								}
								int rowHeight = widgetHeight/gh;
								int diffHeight = widgetHeight-rowHeight*gh;
								int restHeight = availableHeight;
								for (int k=0; k<gh; k++) {
									if (availableHeight>0) {
										if (sumWeights==0) {
											rowHeights[row+k] = MathFunc.max(rowHeights[row+k], rowHeight+((k==0) ? diffHeight : 0));
										} else {
											int sh = (int)(availableHeight*rowWeights[row+k]/sumWeights);
											restHeight -= sh;
											rowHeights[row+k] += sh;
										}
										rowMaxHeights[row+k] = rowMaxHeights[row+k]!=0 ? MathFunc.min(rowMaxHeights[row+k], maxWidgetHeight) : maxWidgetHeight;
									}
									if (gridHeight==minGridHeight) {
										rowWeights[row+k] = MathFunc.max(rowWeights[row+k], weightY/(float)gh);
									}
								}
								if (availableHeight>0 && sumWeights!=0 && restHeight!=0) {
									rowHeights[row] += restHeight;
								}
							}
						}
					}
				}

				// expand free size in columns and rows
				int overWidth, overHeight;
				// expand free size in columns
				float sumcweight = 0f;
				width = 0;
				for (int i=0; i<nc; i++) {
					width += columnWidths[i];
					sumcweight += columnWeights[i];
				}
				// Positive means spare space up to the minimum content width; negative means the
				// measured grid is wider than that minimum.
				overWidth = contentMinWidth-width;
				// Equals the smaller of the measured width and the minimum content width.
				neededWidth = overWidth<0 ? contentMinWidth : width;
				// With no weighted column, nothing is stretched and the whole difference stays in
				// overWidth for the panel anchor below.
				if (sumcweight!=0 && overWidth!=0) {
					int wi = 0;
					for (int i=0; i<nc; i++) {
						if (columnWeights[i]>0) {
							// Each weighted column takes its share of the difference, which is
							// negative when shrinking: 30 extra over weights 1 and 2 gives 10 and
							// 20.
							int w = (int)(overWidth*columnWeights[i]/sumcweight);
							int mw = columnMaxWidths[i];
							// 0 means no limit was recorded and MAX_VALUE is the reset value, so
							// only a real widget max caps the growth.
							if (mw>0 && mw!=Integer.MAX_VALUE) {
								int clipw = columnWidths[i];
								w = MathFunc.min(w+clipw, mw)-clipw;
							}
							int wsum = columnWidths[i]+w;
							// A shrinking column stops at 0, and w is reduced to match so that wi
							// records only what was actually applied.
							if (wsum<0) {
								w -= wsum;
								wsum = 0;
							}
							columnWidths[i] = wsum;
							wi += w;
						}
					}
					// What truncation and clamping left over is pushed into weighted, non-empty
					// columns, starting from the last column, until nothing remains or every
					// column is capped.
					overWidth -= wi;
					if (overWidth!=0) {
						for (int i=nc-1; i>=0; i--) {
							if (columnWidths[i]>0 && columnWeights[i]>0) {
								int w = 0;
								int mw = columnMaxWidths[i];
								if (mw>0) {
									int clipw = columnWidths[i];
									w = MathFunc.min(clipw+overWidth, mw)-clipw;
								} else {
									w = overWidth;
								}
								w = MathFunc.max(w, -columnWidths[i]);
								columnWidths[i] += w;
								overWidth -= w;
								if (overWidth==0) {
									break;
								}
							}
						}
					}
				}
				// expand free size in rows
				float sumrweight = 0f;
				height = 0;
				for (int i=0; i<nr; i++) {
					height += rowHeights[i];
					sumrweight += rowWeights[i];
				}
				overHeight = contentMinHeight-height;
				neededHeight = overHeight<0 ? contentMinHeight : height;
				if (sumrweight!=0 && overHeight!=0) {
					int wi = 0;
					for (int i=0; i<nr; i++) {
						if (rowWeights[i]>0) {
							int w = (int)(overHeight*rowWeights[i]/sumrweight);
							int mw = rowMaxHeights[i];
							if (mw>0 && mw!=Integer.MAX_VALUE) {
								int clipw = rowHeights[i];
								w = MathFunc.min(w+clipw, mw)-clipw;
							}
							int wsum = rowHeights[i]+w;
							if (wsum<0) {
								w -= wsum;
								wsum = 0;
							}
							rowHeights[i] = wsum;
							wi += w;
						}
					}
					overHeight -= wi;
					if (overHeight!=0) {
						for (int i=nr-1; i>=0; i--) {
							if (rowHeights[i]>0 && rowWeights[i]>0) {
								int w = 0;
								int mw = rowMaxHeights[i];
								if (mw>0) {
									int clipw = rowHeights[i];
									w = MathFunc.min(clipw+overHeight, mw)-clipw;
								} else {
									w = overHeight;
								}
								w = MathFunc.max(w, -rowHeights[i]);
								rowHeights[i] += w;
								overHeight -= w;
								if (overHeight==0) {
									break;
								}
							}
						}
					}
				}

				// column offsets
				width = 0;
				// Offsets are running sums, so widths 40 and 60 give offsets 0 and 40, and width
				// ends at 100 as the final grid width.
				for (int i=0; i<nc; i++) {
					columnOffsets[i] = width;
					width += columnWidths[i];
				}
				// row offsets
				height = 0;
				for (int i=0; i<nr; i++) {
					rowOffsets[i] = height;
					height += rowHeights[i];
				}

				// layout widgets
				Constraint panelConstraint = panel.getConstraint();
				// The panel's anchor turns whatever space stretching did not use into an offset
				// that shifts the whole grid; the zero base size makes the grid count as a point.
				panelConstraint.anchor.getCenteringOffset(offset, freeSize.set(overWidth, overHeight), baseSize.set(0, 0));
				int overx = offset.x;
				int overy = offset.y;
				for (int i=0; i<numWidgets; i++) {
					Widget widget = panel.getWidget(i);
					if (widget!=null
							&& widget.isVisibleHerited()) {
						Constraint constraint = widget.getConstraint();
						int column = constraint.gridX-minGridX;
						int row = constraint.gridY-minGridY;
						int gridWidth = 0;
						int gridHeight = 0;
						for (int k=0; k<constraint.gridWidth; k++) {
							gridWidth += columnWidths[column+k];
						}
						for (int k=0; k<constraint.gridHeight; k++) {
							gridHeight += rowHeights[row+k];
						}
						// Filling widgets take their whole cell area; others keep their preferred
						// size but never exceed the cell. A positive widget max caps either.
						int wwidth = constraint.fillWidth ? gridWidth : MathFunc.min(widget.getPreferredWidth(), gridWidth); 
						wwidth = widget.getMaxWidth()>0 ? MathFunc.min(wwidth, widget.getMaxWidth()) : wwidth;
						int wheight = constraint.fillHeight ? gridHeight : MathFunc.min(widget.getPreferredHeight(), gridHeight);
						wheight = widget.getMaxHeight()>0 ? MathFunc.min(wheight, widget.getMaxHeight()) : wheight;
						int gx = columnOffsets[column];
						int gy = rowOffsets[row];
						contentSize.set(gridWidth, gridHeight);
						widgetSize.set(wwidth, wheight);
						// The widget's own anchor positions it inside its cell area when it is
						// smaller than that area.
						constraint.anchor.getCenteringOffset(widgetOffset, contentSize, widgetSize);
						// Final position is the cell's offset, plus the grid shift, plus the
						// offset inside the cell.
						int px = gx+overx+widgetOffset.x;
						int py = gy+overy+widgetOffset.y;
						widget.setLocation(px, py);
						widget.setSizeOnScreen(wwidth, wheight);
					}
				}
			} else {
				// With no visible widget the grid measures 0 by 0, so the panel falls back to its
				// borders and preferred size.
				neededWidth = 0;
				neededHeight = 0;
				width = 0;
				height = 0;
			}
			// panel size
			if (contentMaxWidth>0) {
				// A content max of 0 means no limit, so sizes are capped only when it is positive.
				width = MathFunc.min(width, contentMaxWidth);
				neededWidth = MathFunc.min(neededWidth, contentMaxWidth);
			}
			if (contentMaxHeight>0) {
				height = MathFunc.min(height, contentMaxHeight);
				neededHeight = MathFunc.min(neededHeight, contentMaxHeight);
			}
			// The viewport border is added back to turn content size into panel size.
			int pwidth = width+viewportBorderWidth;
			int pheight = height+viewportBorderHeight;
			// Tests the widget count, not the visible count, so a panel whose widgets are all
			// hidden is still resized.
			if (numWidgets==0) {
				Panel parent = panel.getParent();
				// an empty panel inside a parent with a layout keeps its size
				if (parent!=null && parent.getLayout()!=null) {
					return;
				}
			}
			// The panel is never made smaller than its preferred size.
			panel.setSizeOnScreen(MathFunc.max(panel.getPreferredWidth(), pwidth), MathFunc.max(panel.getPreferredHeight(), pheight));
		}
	}

	/**
	 * Measures columns and rows the same way as resolve, but records no max sizes, does no
	 * stretching, places no widgets and leaves the panel's size alone. It still overwrites the
	 * shared track arrays.
	 */
	@Override
	public void resolveMinViewport(Panel panel, Viewport minViewport) {
		synchronized(panel) {
			int numWidgets = panel.getNumWidgets();
			int width = 0;
			int height = 0;
			int maxGridY = -Integer.MAX_VALUE;
			int minGridY = Integer.MAX_VALUE;
			int maxGridHeight = -Integer.MAX_VALUE;
			int minGridHeight = Integer.MAX_VALUE;
			int maxGridX = -Integer.MAX_VALUE;
			int minGridX = Integer.MAX_VALUE;
			int maxGridWidth = -Integer.MAX_VALUE;
			int minGridWidth = Integer.MAX_VALUE;
			int visibleWidgets = 0;
			// find bounds of grid
			for (int i=0; i<numWidgets; i++) {
				Widget widget = panel.getWidget(i);
				if (widget!=null 
						&& widget.isVisibleHerited()) {
					visibleWidgets++;
					Constraint constraint = widget.getConstraint();
					int gx = constraint.gridX;
					int gy = constraint.gridY;
					minGridX = MathFunc.min(minGridX, gx);
					maxGridX = MathFunc.max(maxGridX, gx+constraint.gridWidth-1);
					minGridWidth = MathFunc.min(minGridWidth, constraint.gridWidth);
					maxGridWidth = MathFunc.max(maxGridWidth, constraint.gridWidth);
					minGridY = MathFunc.min(minGridY, gy);
					maxGridY = MathFunc.max(maxGridY, gy+constraint.gridHeight-1);
					minGridHeight = MathFunc.min(minGridHeight, constraint.gridHeight);
					maxGridHeight = MathFunc.max(maxGridHeight, constraint.gridHeight);
				}
			}

			if (visibleWidgets>0) {
				int nc = maxGridX-minGridX+1;
				int nr = maxGridY-minGridY+1;
				prepareTracks(nc, nr);
				int[] columnWidths = GridLayout.columnWidths;
				int[] rowHeights = GridLayout.rowHeights;
				// horizontal preferred size
				for (int gridWidth=minGridWidth; gridWidth<=maxGridWidth; gridWidth++) {
					for (int i=0; i<numWidgets; i++) {
						Widget widget = panel.getWidget(i);
						if (widget!=null
								&& widget.isVisibleHerited()) {
							Constraint constraint = widget.getConstraint();
							if (constraint.gridWidth==gridWidth) {
								int column = constraint.gridX-minGridX;
								float weightX = constraint.weightX;
								int gw = constraint.gridWidth;
								int widgetWidth = widget.getPreferredWidth();
								// check available width
								float sumWeights = 0f;
								int availableWidth = widgetWidth;
								for (int k=0; k<gw; k++) {
									availableWidth -= columnWidths[column+k];
									sumWeights += columnWeights[column+k];
								}
								int colWidth = widgetWidth/gw;
								int diffWidth = widgetWidth-colWidth*gw;
								int restWidth = availableWidth;
								for (int k=0; k<gw; k++) {
									if (availableWidth>0) {
										if (sumWeights==0) {
											columnWidths[column+k] = MathFunc.max(columnWidths[column+k], colWidth+((k==0) ? diffWidth : 0));
										} else {
											int sw = (int)(availableWidth*columnWeights[column+k]/sumWeights);
											restWidth -= sw;
											columnWidths[column+k] += sw;
										}
									}
									if (gridWidth==minGridWidth) {
										columnWeights[column+k] = MathFunc.max(columnWeights[column+k], weightX/(float)gw);
									}
								}
								if (availableWidth>0 && sumWeights!=0 && restWidth!=0) {
									columnWidths[column] += restWidth;
								}
							}
						}
					}
				}
				// vertical preferred size
				for (int gridHeight=minGridHeight; gridHeight<=maxGridHeight; gridHeight++) {
					for (int i=0; i<numWidgets; i++) {
						Widget widget = panel.getWidget(i);
						if (widget!=null
								&& widget.isVisibleHerited()) {
							Constraint constraint = widget.getConstraint();
							if (constraint.gridHeight==gridHeight) {
								int row = constraint.gridY-minGridY;
								float weightY = constraint.weightY;
								int gh = constraint.gridHeight;
								int widgetHeight = widget.getPreferredHeight();
								// check available height
								float sumWeights = 0f;
								int availableHeight = widgetHeight;
								for (int k=0; k<gh; k++) {
									availableHeight -= rowHeights[row+k];
									sumWeights += rowWeights[row+k];
								}
								int rowHeight = widgetHeight/gh;
								int diffHeight = widgetHeight-rowHeight*gh;
								int restHeight = availableHeight;
								for (int k=0; k<gh; k++) {
									if (availableHeight>0) {
										if (sumWeights==0) {
											rowHeights[row+k] = MathFunc.max(rowHeights[row+k], rowHeight+((k==0) ? diffHeight : 0));
										} else {
											int sh = (int)(availableHeight*rowWeights[row+k]/sumWeights);
											restHeight -= sh;
											rowHeights[row+k] += sh;
										}
									}
									if (gridHeight==minGridHeight) {
										rowWeights[row+k] = MathFunc.max(rowWeights[row+k], weightY/(float)gh);
									}
								}
								if (availableHeight>0 && sumWeights!=0 && restHeight!=0) {
									rowHeights[row] += restHeight;
								}
							}
						}
					}
				}

				// The minimum viewport is the sum of the natural track sizes, without the viewport
				// border.
				width = 0;
				for (int i=0; i<nc; i++) {
					width += columnWidths[i];
				}
				height = 0;
				for (int i=0; i<nr; i++) {
					height += rowHeights[i];
				}
			} else {
				width = 0;
				height = 0;
			}  
			// The viewport always starts at the origin; an empty or fully hidden panel gives a
			// size of 0 by 0.
			minViewport.set(0, 0, width, height);
		}
	}

}
