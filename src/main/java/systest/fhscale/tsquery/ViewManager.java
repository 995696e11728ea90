package systest.fhscale.tsquery;

import com.cloudera.cmf.descriptors.ScmDescriptor;
import com.cloudera.cmon.MonitoringTypes;
import com.cloudera.cmon.TimeSeriesEntityType;
import com.cloudera.cmon.components.PredefinedPlots;
import com.cloudera.cmon.components.PredefinedViews;
import com.cloudera.cmon.kaiser.SubjectType;
import com.cloudera.server.web.cmf.view.View;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.persistence.EntityManagerFactory;

import org.mockito.Mockito;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages dashboard views and allows the scale tool to get a particular view
 * for execution.
 */
public class ViewManager {
  final static Logger LOG = LoggerFactory.getLogger(ViewManager.class);
  /**
   * Random is per instance; it only picks which view to bind.
   */
  private final Random random = new Random();
  public final static String OTHER_ENTITY_TYPE = "OTHER";

  @VisibleForTesting
  List<ScaleToolView> views;
  @VisibleForTesting
  ScaleToolViewBinder viewBinder;

  /**
   * Load views and bind the created views.
   */
  public ViewManager(ScmDescriptor descriptor)
      throws IOException {
    views = Lists.newArrayList();
    viewBinder = new ScaleToolViewBinder(descriptor);
    initializeViewInfo();
  }

  private void initializeViewInfo() throws IOException {
    PredefinedPlots predefinedPlots = new PredefinedPlots();
    EntityManagerFactory emf = Mockito.mock(EntityManagerFactory.class);
    PredefinedViews predefinedViews = new PredefinedViews(emf, predefinedPlots);
    // Relies on View equals/hashCode so the last loop can skip views already given a base type.
    Set<View> viewsAdded = Sets.newHashSet();
    for (Map.Entry<SubjectType, ImmutableMap<Long, ImmutableList<View>>> versionToView :
         predefinedViews.getExhaustiveViews().entrySet()) {
      // A view listed under several subject types or versions is added once per listing. Such
      // views are therefore picked more often.
      for (ImmutableList<View> tierViews : versionToView.getValue().values()) {
        for (View view : tierViews) {
          viewsAdded.add(view);
          views.add(new ScaleToolView(
              MonitoringTypes.entityTypeFromSubjectType(versionToView.getKey()), view));
        }
      }
    }

    for (Map.Entry<SubjectType, ImmutableMap<Long, View>> versionToView :
         predefinedViews.getStatusPageViews().entrySet()) {
      for (View view : versionToView.getValue().values()) {
        viewsAdded.add(view);
        views.add(new ScaleToolView(
            MonitoringTypes.entityTypeFromSubjectType(versionToView.getKey()), view));
      }
    }

    // Views added here have a null base type, so the binder derives the entity type from their
    // plots.
    for (View view : predefinedViews.getAllViews()) {
      if (!viewsAdded.contains(view)) {
        // Add all views that weren't added with the above API calls. That was only to determine the type and version.
        views.add(new ScaleToolView(null, view));
      }
    }
  }

  /**
   * Scale tool's view of the view, i.e the base type that was used
   * to create the view.
   */
  public static class ScaleToolView {
    TimeSeriesEntityType baseType;
    View view;

    public ScaleToolView(TimeSeriesEntityType entityType, View view) {
      Preconditions.checkNotNull(view);
      this.baseType = entityType;
      this.view = view;
    }
  }

  /**
   * Return a random view that is binded to the actual entities in the
   * cluster.
   */
  public ScaleToolViewBinder.BoundView getRandomView() {
    // views must be non-empty, or nextInt(0) throws. Each list entry, including repeats, is
    // equally likely.
    ScaleToolView view = views.get(random.nextInt(views.size()));
    return viewBinder.getRandomlyBoundView(view.baseType, view.view);
  }
}
