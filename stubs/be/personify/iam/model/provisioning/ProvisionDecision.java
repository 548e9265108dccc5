package be.personify.iam.model.provisioning;

import be.personify.util.Action;
import be.personify.util.State;

/**
 * Stand-in for the maker's library, which may not be taken from a registry: a plain bean.
 */
public class ProvisionDecision
{

  private State localState;
  private State remoteState;
  private Action action;

  public State getLocalState() {
    return localState;
  }

  public void setLocalState(State localState) {
    this.localState = localState;
  }

  public State getRemoteState() {
    return remoteState;
  }

  public void setRemoteState(State remoteState) {
    this.remoteState = remoteState;
  }

  public Action getAction() {
    return action;
  }

  public void setAction(Action action) {
    this.action = action;
  }

}
