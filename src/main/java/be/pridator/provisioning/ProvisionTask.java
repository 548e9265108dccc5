/*
 * Carries out one provisioning step for a local object against a target system, and checks
 * reachability with ping. provision leases a connector from ConnectorPool and renames the local
 * attributes to target attribute names through the mapping. It then reads the remote object by its
 * primary-key value and picks an action from the local and remote states. Next it calls create,
 * update, delete or archive on the connector and records the outcome through finish. The try
 * blocks that use the connection close it in their finally clauses, which returns it to the pool.
 */
package be.pridator.provisioning;

import be.pridator.provisioning.connectors.ConnectorConnection;
import be.pridator.provisioning.connectors.ConnectorPool;
import be.personify.iam.model.provisioning.ProvisionDecision;
import be.personify.iam.model.provisioning.TargetSystem;
import be.personify.iam.model.provisioning.TargetSystemAttribute;
import be.personify.util.Action;
import be.personify.util.MapUtils;
import be.personify.util.State;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProvisionTask
{
  private static final Logger logger = LogManager.getLogger(ProvisionTask.class);

  public ProvisionResult ping(TargetSystem targetSystem) throws Exception {
    // Leased before the try; the finally below frees it.
    ConnectorConnection connection = ConnectorPool.getInstance().getConnectorForTargetSystem(targetSystem);
    ProvisionResult result = new ProvisionResult();
    boolean ok = false;
    try {
      // SUCCESS is set only when the connector answers true; otherwise the status keeps the value
      // the constructor gave it.
      ok = connection.getConnector().ping();
      if (ok) {
        result.setStatus(ProvisionStatus.SUCCESS);
      }
    }
    catch (Exception e) {

      // On an exception the message becomes the error code and the full stack trace becomes the
      // detail; the finish time also fixes the elapsed time.
      result.setFinished(new Date());
      result.setErrorCode(e.getMessage());
      result.setErrorDetail(ExceptionUtils.getFullStackTrace(e));
      return result;
    }
    finally {
      if (connection != null)
        connection.close();
    }
    return result;

  }

  public ProvisionResult provision(State localState,
                                   Map<String, Object> objectRepresentation,
                                   Map<String, String> mapping,
                                   TargetSystem targetSystem) throws Exception {
    logger.debug("starting provisioning");
    // Created here, so its start time marks the beginning of this provisioning call.
    ProvisionResult result = new ProvisionResult();
    MapUtils.dumpObjectMap(objectRepresentation);
    MapUtils.dump(mapping);
    ConnectorConnection connection = null;
    try {
      connection = ConnectorPool.getInstance().getConnectorForTargetSystem(targetSystem);

      // A null lease means every pooled connection for this target system is leased, or the pool
      // is empty because its size is zero.
      if (connection == null) {
        String error =
            "can not get connection for targetsystem " + targetSystem.getName() + " check the poolsize ";
        logger.error(error);
        result.setErrorDetail(error);
        return finish(result, localState, null, null, ProvisionStatus.FAIL);
      }
    }
    catch (Exception e) {
      // Reached when building the pool fails, for example a missing connector class or a connector
      // constructor that throws; the exception message is kept as the error code.
      String error = "can not get connection for targetsystem " + targetSystem.getName() + " check the poolsize ";
      logger.error(error);
      result.setErrorDetail(error);
      result.setErrorCode(e.getMessage());
      return finish(result, localState, null, null, ProvisionStatus.FAIL);
    }

    // Throws a RuntimeException when no attribute is flagged as primary key.
    TargetSystemAttribute id = calculatePrimaryKeyAttribute(targetSystem);
    logger.debug("the id attribute is {}", id.getName());
    Map<String, Object> mapped = composeConnectorMap(objectRepresentation, targetSystem, mapping);

    try {
      // The remote object is looked up by the mapped primary-key value; a null value there throws
      // inside this try and ends as FAIL.
      Map<String, Object> remoteObjectRepresentation =
          connection.getConnector().find(mapped.get(id.getName()).toString());
      // A null answer from find means the object does not exist remotely.
      State remoteState = remoteObjectRepresentation == null ? State.ABSENT : State.PRESENT;
      Action action = calculateAction(localState, remoteState, targetSystem);
      logger.debug("the action is {} because remotestate is {} and localstate is {}",
          action.toString(),
          remoteState.toString(),
          localState.toString());
      String idString = mapped.get(id.getName()).toString();
      if (action.equals(Action.CREATE)) {
        connection.getConnector().create(idString, mapped);
        return finish(result, localState, remoteState, action, ProvisionStatus.SUCCESS);
      }
      else if (action.equals(Action.UPDATE)) {
        // When an update is due, the full mapped map is sent, not just the changed attributes.
        if (haveToUpdate(mapped, remoteObjectRepresentation, targetSystem)) {
          connection.getConnector().update(idString, mapped);
        }
        return finish(result, localState, remoteState, action, ProvisionStatus.SUCCESS);
      }
      else if (action.equals(Action.DELETE)) {
        // The connector's boolean decides the status, so a delete that returns false is recorded
        // as FAIL with action DELETE.
        boolean deleted = connection.getConnector().delete(idString);
        return finish(result, localState, remoteState, action,
            deleted ? ProvisionStatus.SUCCESS : ProvisionStatus.FAIL);
      }
      else if (action.equals(Action.ARCHIVE)) {
        // A connector that does not archive returns null.
        Map<String, Object> archived = connection.getConnector().archive(idString);
        return finish(result, localState, remoteState, action,
            archived != null ? ProvisionStatus.SUCCESS : ProvisionStatus.FAIL);
      }
    }

    catch (Exception e) {
      // Both handlers set only the detail, not the error code, and leave the remote state and
      // action null, even when find had already succeeded.
      e.printStackTrace();
      logger.error("can not create {}", e.getMessage());
      result.setErrorDetail(e.getMessage());
      return finish(result, localState, null, null, ProvisionStatus.FAIL);
    }
    catch (Error e) {
      // Errors thrown by a connector, such as a linkage error from a missing class, are caught
      // too, so they end as a FAIL result instead of propagating.
      e.printStackTrace();
      logger.error("can not create {}", e.getMessage());
      result.setErrorDetail(e.getMessage());
      return finish(result, localState, null, null, ProvisionStatus.FAIL);
    }
    finally {
      // Runs after the return value of any branch above is computed, so the lease is released on
      // every outcome of this try.
      if (connection != null)
        connection.close();
    }
    // Reached for DO_NOTHING, UNCERTAIN or any other action. Nothing is called on the connector,
    // and the result keeps its null status with no finish time, states or action set.
    return result;

  }

  private ProvisionResult finish(ProvisionResult provisionResult,
                                 State localState,
                                 State remoteState,
                                 Action action,
                                 ProvisionStatus status) {
    // Setting the finish time first also fixes the elapsed time from the result's start.
    provisionResult.setFinished(new Date());
    provisionResult.setStatus(status);
    provisionResult.setLocalState(localState);
    provisionResult.setRemoteState(remoteState);
    provisionResult.setAction(action);
    return provisionResult;
  }

  /**
   * The mapped local map, keyed by target attribute names, is compared with the remote one, so they
   * are only equal when their keys and values match. When they are equal, the target system's
   * updateIfIdentical flag decides.
   * When they differ, the method always updates.
   */
  private boolean haveToUpdate(Map<String, Object> objectRepresentation,
                               Map<String, Object> remoteObjectRepresentation,
                               TargetSystem targetSystem) {
    if (objectRepresentation.equals(remoteObjectRepresentation)) {
      logger.info("the content is equal have to update ( targetSystem.isUpdateIfIdentical()) {}", targetSystem
          .isUpdateIfIdentical());
      return targetSystem.isUpdateIfIdentical();
    }
    else {
      return true;
    }
  }

  /**
   * The first attribute flagged as primary key wins, in the order the target system lists them.
   */
  public TargetSystemAttribute calculatePrimaryKeyAttribute(TargetSystem targetSystem) {
    for (TargetSystemAttribute attribute : targetSystem.getTargetSystemAttributes()) {
      if (attribute.isPrimaryKey())
        return attribute;
    }
    throw new RuntimeException("the primary key attribute is not found for targetsystem [" + targetSystem
        .getName() + "]");
  }

  private Action calculateAction(State localState, State remoteState, TargetSystem targetSystem) {
    logger.info("targetSystem {} localState {} remoteState {}", targetSystem.getName(), localState, remoteState);
    // Configured decisions are checked first, in list order. The first one whose local and remote
    // states both match overrides the defaults below.
    if (targetSystem.getProvisionDecisions() != null) {
      for (ProvisionDecision decision : targetSystem.getProvisionDecisions()) {
        if (decision.getLocalState().equals(localState) && decision.getRemoteState().equals(remoteState)) {
          return decision.getAction();
        }
      }
    }
    // Default table: ABSENT/ABSENT does nothing, ABSENT locally with PRESENT remotely deletes,
    // PRESENT/ABSENT creates and PRESENT/PRESENT updates. Example: a user present locally but not
    // found remotely gives CREATE.
    if (localState.equals(State.ABSENT)) {
      if (remoteState.equals(State.ABSENT))
        return Action.DO_NOTHING;
      if (remoteState.equals(State.PRESENT))
        return Action.DELETE;
    }
    if (localState.equals(State.PRESENT)) {
      if (remoteState.equals(State.ABSENT))
        return Action.CREATE;
      if (remoteState.equals(State.PRESENT))
        return Action.UPDATE;
    }
    // Any state other than ABSENT or PRESENT falls through to UNCERTAIN.
    return Action.UNCERTAIN;
  }

  /**
   * The mapping goes from target attribute name to local key. Example: a mapping of uid to login
   * and a local object with login jdoe give uid jdoe. Every target attribute gets a key, with a
   * null value when the lookup finds none, so the result has one entry per attribute.
   */
  private Map<String, Object> composeConnectorMap(Map<String, Object> objectRepresentation,
                                                  TargetSystem targetSystem,
                                                  Map<String, String> mapping) {
    Map<String, Object> targetMap = new HashMap<String, Object>();
    for (TargetSystemAttribute attribute : targetSystem.getTargetSystemAttributes()) {
      Object value = objectRepresentation.get(mapping.get(attribute.getName()));
      logger.debug("putting key {} to value {}", attribute.getName(), value);
      targetMap.put(attribute.getName(), value);
    }
    return targetMap;
  }

}
