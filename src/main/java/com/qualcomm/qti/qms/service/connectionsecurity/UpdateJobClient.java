package com.qualcomm.qti.qms.service.connectionsecurity;

import android.content.Context;

/**
 * Abstract class to allow Jobs to create Update JobService clients.
 * Jobs that implement this class must contain a JobID and can call
 * the registerClient() function in UpdateJobListener. Each Job can
 * implement the callback() override if necessary.
 */
public abstract class UpdateJobClient {

  /**
   * Fixed at construction. UpdateJobListener uses its value to key the client, its preferences and
   * its scheduled job.
   */
  private final JobServiceID jobId;

  /**
   * JobID constructor for Job passed to UpdateJobListener.
   * @param id      JobID to be passed to Job.
   */
  public UpdateJobClient(JobServiceID id){
      jobId =  id;
  }

  /**
   * Retrieves assigned JobID.
   * @return        JobID;
   */
  public JobServiceID getJobID(){
      // Read on every registration, so one client instance always maps to the same job.
      return jobId;
  }

  /**
   * Optional callback method for listening events. Path to update
   * file and context are passed to callback for client to handle
   * update accordingly.
   * @param path    path to updated file.
   * @param context context of the received event.
   */
  public int callback(String path, Context context) { return 0; };
}
