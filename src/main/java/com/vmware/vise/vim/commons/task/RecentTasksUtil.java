/*
 * Builds property-collector queries for vCenter tasks and turns their results into TaskInfo
 * objects. Two one-element PropertySpec arrays are filled once in static initializers and differ
 * only in whether the task result path is requested. createRecentTasksFilterSpec starts at the
 * task manager and follows the recentTask traversal to reach tasks, and getRecentTasks runs that
 * spec through retrievePropertiesEx. getTasksWithResultsByTaskRefs queries the given task
 * references directly, always with results. Both hand the RetrieveResult to createTaskInfos, which
 * copies each returned property onto the matching TaskInfo field by its path name.
 */
package com.vmware.vise.vim.commons.task;

import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.TaskInfo.State;
import com.vmware.vim.binding.vim.TaskReason;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.LocalizableMessage;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.query.InvalidProperty;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectContent;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveOptions;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveResult;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.SelectionSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.TraversalSpec;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class RecentTasksUtil {
   // constants
   public static final String DESCRIPTION = "info.description";
   /**
    * Like DESCRIPTION above, each constant is a property path on a Task object; the same strings
    * are requested through the property specs and matched as case labels in createTaskInfos, so a
    * new path has to be added in both places to be filled in.
    */
   public static final String DESCRIPTION_ID = "info.descriptionId";
   public static final String ENTITY_NAME = "info.entityName";
   public static final String STATE = "info.state";
   public static final String REASON = "info.reason";
   public static final String QUEUE_TIME = "info.queueTime";
   public static final String START_TIME = "info.startTime";
   public static final String COMPLETE_TIME = "info.completeTime";
   public static final String KEY = "info.key";
   public static final String TASK = "info.task";
   public static final String ENTITY = "info.entity";
   public static final String ERROR = "info.error";
   public static final String CANCELABLE = "info.cancelable";
   public static final String PROGRESS = "info.progress";
   public static final String EVENT_CHAIN_ID = "info.eventChainId";
   public static final String PARENT_TASK_KEY = "info.parentTaskKey";
   public static final String ROOT_TAKS_KEY = "info.rootTaskKey";
   /**
    * Requested only by PROPERTY_SPEC_FOR_TASKS_WITH_RESULTS, so TaskInfo.result stays unset when
    * results are not asked for.
    */
   public static final String RESULT = "info.result";

   //Constants
   private static final TraversalSpec TRAVERSAL_SPEC = new TraversalSpec();
   static {
      // The traversal starts from a TaskManager object and follows its recentTask property to the
      // tasks it lists.
      TRAVERSAL_SPEC.setName("traverseTasks");
      TRAVERSAL_SPEC.setPath("recentTask");
      // With skip false, the tasks reached through the traversal are reported themselves, so the
      // task property spec applies to them.
      TRAVERSAL_SPEC.setSkip(false);
      TRAVERSAL_SPEC.setType(new TypeNameImpl("TaskManager"));
   }

   /**
    * Every filter spec built here points at one of these shared arrays rather than a copy, so
    * changing propSet contents on a returned FilterSpec would change all later queries.
    */
   private static final PropertySpec[] PROPERTY_SPEC_FOR_TASKS_WITHOUT_RESULTS = new PropertySpec[1];
   private static final PropertySpec[] PROPERTY_SPEC_FOR_TASKS_WITH_RESULTS = new  PropertySpec[1];

   static {
      // A single TypeName instance serves both specs, since both describe properties of Task
      // objects.
      TypeName typeName = new TypeNameImpl("Task");
      PROPERTY_SPEC_FOR_TASKS_WITHOUT_RESULTS[0] = new PropertySpec();
      PROPERTY_SPEC_FOR_TASKS_WITHOUT_RESULTS[0].setType(typeName);
      PROPERTY_SPEC_FOR_TASKS_WITH_RESULTS[0] = new PropertySpec();
      PROPERTY_SPEC_FOR_TASKS_WITH_RESULTS[0].setType(typeName);
      final String[] propPathForTaskWithoutResult = new String[] { DESCRIPTION, DESCRIPTION_ID, ENTITY_NAME, STATE,
            REASON, QUEUE_TIME, START_TIME, COMPLETE_TIME, KEY, TASK, ENTITY, ERROR, CANCELABLE, PROGRESS, EVENT_CHAIN_ID,
            PARENT_TASK_KEY, ROOT_TAKS_KEY };
      PROPERTY_SPEC_FOR_TASKS_WITHOUT_RESULTS[0].setPathSet(propPathForTaskWithoutResult);
      // Arrays.asList returns a fixed-size list on which add throws UnsupportedOperationException,
      // so it is copied into an ArrayList first; the with-results spec ends up with 18 paths
      // against 17.
      final List<String> propertyPath = new ArrayList<>(Arrays.asList(propPathForTaskWithoutResult));
      propertyPath.add(RESULT);
      PROPERTY_SPEC_FOR_TASKS_WITH_RESULTS[0].setPathSet(propertyPath.toArray(new String[0]));
   }

   /**
    * Creates a filter spec which can be used for obtaining information about
    * recent tasks.
    *
    * @param taskManagerReference
    *           Managed object reference to task manager
    * @return FilterSpec
    */
   public static FilterSpec createRecentTasksFilterSpec(
         final ManagedObjectReference taskManagerReference) {
      // Delegates with includeTaskResults false, so the result path is left out.
      return createRecentTasksFilterSpec(taskManagerReference, false);
   }

   /**
    * Creates a filter spec which can be used for obtaining information about
    * recent tasks.
    *
    * @param taskManagerReference
    *           Managed object reference to task manager
    * @param includeTaskResults
    *           Fetch task results along with other task properties.
    * @return FilterSpec
    */
   public static FilterSpec createRecentTasksFilterSpec(
         final ManagedObjectReference taskManagerReference,
         final boolean includeTaskResults) {
      ObjectSpec objectSpec = new ObjectSpec();
      objectSpec.setObj(taskManagerReference);
      // Skipping the task manager keeps it out of the results; only the tasks reached through
      // TRAVERSAL_SPEC come back.
      objectSpec.setSkip(true);
      // The traversal spec is shared static state, reused by every filter this method returns.
      objectSpec.selectSet = new SelectionSpec[] {
            TRAVERSAL_SPEC
      };

      FilterSpec filterSpec = new FilterSpec();
      filterSpec.objectSet = new ObjectSpec[] {
            objectSpec
      };

      //If results needed fetch them along with other task properties
      filterSpec.propSet = includeTaskResults ? PROPERTY_SPEC_FOR_TASKS_WITH_RESULTS :
                           PROPERTY_SPEC_FOR_TASKS_WITHOUT_RESULTS;

      // A new FilterSpec and ObjectSpec are built on each call, but the selection and property
      // specs inside them are the shared static arrays.
      return filterSpec;
   }

   /**
    * Returns the list of recent tasks. The filter spec is created based on the
    * task manager managed object reference
    *
    * @param propertyCollectorReference
    *           Managed object reference to property collector
    * @param taskManagerReference
    *           Managed object reference to task manager
    * @return List<TaskInfo>
    */
   public static List<TaskInfo> getRecentTasks(
         final ManagedObjectReference propertyCollectorReference,
         final ManagedObjectReference taskManagerReference) throws Exception {
      // Same as the three-argument overload with includeTaskResults false.
      return getRecentTasks(propertyCollectorReference, taskManagerReference, false);
   }

   /**
    * Returns the list of recent tasks. The filter spec is created based on the
    * task manager managed object reference
    *
    * @param propertyCollectorReference
    *           Managed object reference to property collector
    * @param taskManagerReference
    *           Managed object reference to task manager
    * @param includeTaskResults
    *           Fetch task results along with other info about task
    * @return List<TaskInfo>
    */
   public static List<TaskInfo> getRecentTasks(
         final ManagedObjectReference propertyCollectorReference,
         final ManagedObjectReference taskManagerReference,
         final boolean includeTaskResults) throws Exception {
      FilterSpec filterSpec = createRecentTasksFilterSpec(taskManagerReference, includeTaskResults);
      // The reference is resolved through ManagedObjectUtil and cast; if it names anything other
      // than a property collector the cast throws ClassCastException.
      PropertyCollector propertyCollector = (PropertyCollector) ManagedObjectUtil.getManagedObject(propertyCollectorReference);
      // One filter with default RetrieveOptions; whatever the call returns is passed straight to
      // createTaskInfos.
      RetrieveResult retrieveResult = propertyCollector.retrievePropertiesEx(
            new FilterSpec[] { filterSpec }, new RetrieveOptions());
      return createTaskInfos(retrieveResult);
   }

   /**
    * Returns a list of tasks with results by tasks reference.
    *
    * @param propertyCollector Property collector to query.
    * @param taskRefs List of tasks.
    * @return {@link List} of tasks.
    * @throws InvalidProperty
    */
   public static List<TaskInfo> getTasksWithResultsByTaskRefs(final PropertyCollector propertyCollector,
         final List<ManagedObjectReference> taskRefs) throws InvalidProperty {

      FilterSpec filter = new FilterSpec();

      List<ObjectSpec> objectSpecList = new ArrayList<>();
      for (ManagedObjectReference taskRef : taskRefs) {
         // Each ObjectSpec carries only the task reference and no selection set, so the tasks are
         // read directly rather than reached through a traversal.
         objectSpecList.add(new ObjectSpec(taskRef, null, null));
      }

      filter.setObjectSet(objectSpecList.toArray(new ObjectSpec[0]));
      // This path always fetches results, unlike getRecentTasks, where the caller decides.
      filter.setPropSet(PROPERTY_SPEC_FOR_TASKS_WITH_RESULTS);

      RetrieveResult retrieveResult = propertyCollector.retrievePropertiesEx(new FilterSpec[] { filter },
            new RetrieveOptions());
      return createTaskInfos(retrieveResult);
   }

   /**
    * Creates a TaskInfo instance by the object property name
    *
    * @param result
    *           RetrieveResult to convert
    * @return List<TaskInfo>
    */
   private static List<TaskInfo> createTaskInfos(final RetrieveResult result) {
      // A null result or a null object array yields Collections.emptyList(), which is immutable,
      // so callers must not add to the returned list.
      if (result != null && result.objects != null) {
         // Pre-sized to the object count, because exactly one TaskInfo is added per returned
         // object, in result order.
         List<TaskInfo> taskInfos = new ArrayList<>(result.objects.length);
         for (ObjectContent obj : result.objects) {
            TaskInfo taskInfo = new TaskInfo();
            // The switch has no default branch, so property names not listed are ignored, and
            // paths that were not returned leave the TaskInfo field at its default value.
            for (DynamicProperty prop : obj.propSet) {
               switch (prop.getName()) {
                  case DESCRIPTION:
                     // Each cast relies on the property path returning that type; a different
                     // value type throws ClassCastException and aborts the whole conversion.
                     taskInfo.description = (LocalizableMessage) prop.getVal();
                     break;
                  case DESCRIPTION_ID:
                     taskInfo.descriptionId = (String) prop.getVal();
                     break;
                  case ENTITY_NAME:
                     taskInfo.entityName = (String) prop.getVal();
                     break;
                  case STATE:
                     taskInfo.state = (State) prop.getVal();
                     break;
                  case REASON:
                     taskInfo.reason = (TaskReason) prop.getVal();
                     break;
                  case QUEUE_TIME:
                     taskInfo.queueTime = (Calendar) prop.getVal();
                     break;
                  case START_TIME:
                     taskInfo.startTime = (Calendar) prop.getVal();
                     break;
                  case COMPLETE_TIME:
                     taskInfo.completeTime = (Calendar) prop.getVal();
                     break;
                  case KEY:
                     taskInfo.key = (String) prop.getVal();
                     break;
                  case TASK:
                     taskInfo.task = (ManagedObjectReference) prop.getVal();
                     break;
                  case ENTITY:
                     taskInfo.entity = (ManagedObjectReference) prop.getVal();
                     break;
                  case ERROR:
                     taskInfo.error = (Exception) prop.getVal();
                     break;
                  case CANCELABLE:
                     // Boxed casts, since the property value arrives as an Object.
                     taskInfo.cancelable = (Boolean) prop.getVal();
                     break;
                  case PROGRESS:
                     taskInfo.progress = (Integer) prop.getVal();
                     break;
                  case EVENT_CHAIN_ID:
                     taskInfo.eventChainId = (Integer) prop.getVal();
                     break;
                  case PARENT_TASK_KEY:
                     taskInfo.parentTaskKey = (String) prop.getVal();
                     break;
                  case ROOT_TAKS_KEY:
                     taskInfo.rootTaskKey = (String) prop.getVal();
                     break;
                  case RESULT:
                     // Stored without a cast because a task result can be of any type.
                     taskInfo.result = prop.getVal();
                     break;
               }
            }
            taskInfos.add(taskInfo);
         }
         return taskInfos;
      }
      return Collections.emptyList();
   }

}
