package com.vmware.vise.vim.commons.task;

import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.monitor.ClientTaskInfo;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;

/**
 * Task query and presentation helpers for one or more VCs.
 */
public interface TaskSearchHelper {
   /*
    * Get a query spec appropriate for querying recent tasks on VC
    * @param taskManagerRef Reference to the task manager instance
    * @return query spec appropriate for recent tasks
    */
   QuerySpec getRecentTasksQuerySpec(ManagedObjectReference taskManagerRef);

   /**
    * Get a new query spec that is a reasonable substitute for a previous spec
    * when the requested number of tasks was not successfully queried.
    * Note that the spec may not actually return more tasks, because it's only
    * a substitute. Returns null if no replacement query is possible.
    *
    * @param previousQuerySpec the previous query.  This should include
    * a property collector and possibly other fields that can be re-used.
    * @param taskManagerRef the ID of the task manager. This can also be
    * extracted from the previousQuerySpec, the reason for the separate parameter
    * is convenience.
    * @param numToRequest how many tasks to request.  This may not be all
    * available tasks, but might cause a few more to be returned than before.
    * @return the replacement query spec, or null
    */
   QuerySpec makeReplacementQuerySpec(QuerySpec previousQuerySpec,
         ManagedObjectReference taskManagerRef, int numToRequest);

   /**
    * Get client task info for a given task info from the actual VM data.
    * Does not consider potentially multiple VCs.
    *
    * @param taskInfo the task info
    * @return client task info for the specified task info
    */
   ClientTaskInfo getClientTaskInfo(TaskInfo taskInfo);

   /**
    * Get client task info for a given task info from the actual VM data.
    * Allows specifying a linked VC group to consider, applies to just one VC.
    *
    * @param taskInfo the task info
    * @param linkedVcGroupRegistry registry of the linked VC groups
    * @return client task info for the specified task info
    */
   ClientTaskInfo getClientTaskInfo(TaskInfo taskInfo,
         LinkedVcGroupRegistry linkedVcGroupRegistry);

   /**
    * Gets the logged in user name. If a session manager ref is specified uses that
    * to identify the user
    *
    * @param sessionManagerRef ref to session manager MO. If null the main VC is considered
    * @return Logged in user in the VC
    */
   String getSessionUser(ManagedObjectReference sessionManagerRef);


   /**
    * Check if a task matches a desired user name
    * @param taskInfo task info for the task
    * @param user user name to check
    * @return true if the user name matches, otherwise false
    */
   boolean taskBelongsToUser(TaskInfo taskInfo, String user) ;

   /**
    * Gets task description. This may be the localized description from VC or
    * pushed by the UI. In order of preference VC description is checked first,
    * though in most cases only one will be available.
    * @param taskInfo task info for the task
    * @return task description
    */
   String getTaskDescription(TaskInfo taskInfo) ;

   /**
    * Filters exceptions that are permission related into a
    * NotAuthenticated exception, which will be interpreted by filters and result
    * in the correct behavior.
    *
    * @param potentialException
    *           potential exception thrown instance
    * @return the filtered exception
    */
   Exception filterPermissionExceptions(Exception potentialException);
}
