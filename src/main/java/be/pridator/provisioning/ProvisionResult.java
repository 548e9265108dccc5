/*
 * Records the outcome of one provisioning or ping call: the status, the local and remote states,
 * the chosen action, error text and timing. The start time is taken when the object is built, and
 * setFinished computes the elapsed time from it. A caller that replaces the start with setStarted
 * must therefore do so before setFinished. ProvisionTask fills it in through its setters, mostly
 * via one finish step.
 */
package be.pridator.provisioning;

import be.personify.util.Action;
import be.personify.util.State;

import java.util.Date;

public class ProvisionResult
{

  /**
   * Leaves the status null until a setter or ProvisionTask fills it in.
   */
  public ProvisionResult() {
    status = null;
  }

  public ProvisionResult(ProvisionStatus provisionStatus) {
    status = provisionStatus;
  }

  public State getLocalState() {
    return localState;
  }

  public void setLocalState(State localstate) {
    localState = localstate;
  }

  public State getRemoteState() {
    return remoteState;
  }

  public void setRemoteState(State remoteState) {
    this.remoteState = remoteState;
  }

  private State localState;
  private State remoteState;
  private Action action;

  public ProvisionStatus status;

  /**
   * Set at construction, so the elapsed time counts from when the result object was created unless
   * setStarted replaces it.
   */
  private Date started = new Date();
  private Date finished = null;

  /**
   * Kept in step with started and finished only by setFinished; setting it directly or changing
   * started afterwards does not recompute it.
   */
  private long elapsedTimeInMilliSeconds;
  public String errorCode;
  public String errorDetail;

  public Action getAction() {
    return action;
  }

  public void setAction(Action act) {
    action = act;
  }

  public long getElapsedTimeInMilliSeconds() {
    return elapsedTimeInMilliSeconds;
  }

  public void setElapsedTimeInMilliSeconds(long elapsedTimeInMilliSeconds) {
    this.elapsedTimeInMilliSeconds = elapsedTimeInMilliSeconds;
  }

  public ProvisionStatus getStatus() {
    return status;
  }

  public void setStatus(ProvisionStatus status) {
    this.status = status;
  }

  public String getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(String errorCode) {
    this.errorCode = errorCode;
  }

  public String getErrorDetail() {
    return errorDetail;
  }

  public void setErrorDetail(String errorDetail) {
    this.errorDetail = errorDetail;
  }

  public Date getFinished() {
    return finished;
  }

  public void setFinished(Date finished) {
    this.finished = finished;
    // finished must not be null, since its time is read here. Example: a start at 1000 ms and a
    // finish at 1250 ms since the epoch give 250.
    this.elapsedTimeInMilliSeconds = finished.getTime() - started.getTime();
  }

  public Date getStarted() {
    return started;
  }

  public void setStarted(Date started) {
    this.started = started;
  }

}
