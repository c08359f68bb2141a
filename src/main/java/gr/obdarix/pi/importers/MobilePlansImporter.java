/*
 * Imports mobile plan prices in two stages that share one ImportExcelLog id. prepareTempTables
 * records a new log, cancels the other pending imports and their Quartz triggers, loads the given
 * plan and product prices into rows keyed by that log id, and schedules a one-off
 * ImportMobilePricesJob for the log's update date. updateProductPlans takes the last pending log,
 * applies its temp prices to the mobile plans, and clears the eight plan attributes from all
 * products. It then recomputes those attributes for each product with plans from the special-plan
 * rules and deletes the rows for that log. Each stage commits or rolls back the ProductInformer
 * connection and sets the log status to match.
 */
package gr.obdarix.pi.importers;

import gr.obdarix.pi.Attribute;
import gr.obdarix.pi.ImportExcelLog;
import gr.obdarix.pi.MobilePlan;
import gr.obdarix.pi.PIConstants;
import gr.obdarix.pi.Product;
import gr.obdarix.pi.ProductInformer;
import gr.obdarix.pi.ProductPlan;
import gr.obdarix.pi.SpecialPlan;
import gr.obdarix.pi.StoreException;
import gr.obdarix.pi.managers.ImportExcelLogManager;
import gr.obdarix.pi.managers.SpecialPlansManager;
import gr.obdarix.pi.quartzJobs.ImportMobilePricesJob;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.impl.StdSchedulerFactory;

public class MobilePlansImporter implements PIConstants
{
  private static final Logger logger = Logger.getLogger(MobilePlansImporter.class);
  /**
   * Names of the eight product attributes that hold plan results; getPlanAttributes resolves them
   * and deleteProductPlanValues wipes them, and insertProductPlanValues looks up the same eight
   * names to refill them.
   */
  private static String[] planAttributeNames = new String[] {
      "typicalPlan",
      "typicalPrice",
      "minimumPlan",
      "minimumPrice",
      "cosmotePlan1",
      "cosmotePlanPrice1",
      "cosmotePlan2",
      "cosmotePlanPrice2"
    };
  static Scheduler sched;
  /**
   * Lazily filled cache of the resolved plan attributes, built on the first getPlanAttributes call
   * and reused after that.
   */
  private List planAttributes;
  /**
   * Shared entry point for managers and for the connection that both stages commit or roll back.
   */
  private ProductInformer pi;

  /**
   * Resolves each name in planAttributeNames and leaves out names with no matching attribute, so
   * the list can hold fewer than eight entries. The result is cached even when it is empty, so
   * attributes added later are not seen by this instance.
   */
  public List getPlanAttributes() throws StoreException
  {
    if (planAttributes == null)
    {
      List attributes = new LinkedList();
      int size = planAttributeNames.length;
      for (int i=0; i<size; i++)
      {
        Attribute a = getProductInformer().getAttributes().getAttribute(planAttributeNames[i]);
        if (a!=null)
          attributes.add(a);
      }
      planAttributes = attributes;
    }
    return planAttributes;
  }

  public ProductInformer getProductInformer()
  {
    return pi;
  }
  public void setProductInformer(ProductInformer productInformer)
  {
    this.pi = productInformer;
  }

  public MobilePlansImporter(ProductInformer productInformer)
  {
    this.pi = productInformer;
  }

  public void updateProductPlans() throws Exception
  {
    // With no pending log the method logs an error and returns without touching any table or
    // status.
    ImportExcelLog log = getProductInformer().getImportExcelLogManager().getLastPending();
    if (log==null)
    {
      logger.error("The job cannot be executed!");
      return;
    }

    try
    {
      // Mobile plans are changed first, so the prices read back through product plans later in
      // this run reflect this import.
      getProductInformer().getMobilePlansManager().deleteMobilePlansMarkedForDeletion();

      getProductInformer().getMobilePlansManager().updateMobilePlanPricesFromTempDataForTrans(log.getId());

      getProductInformer().getPlansTempManager().deleteAllForTrans(log.getId());

      // Every plan attribute is cleared on every product before recomputing. A product for which
      // no special plan matches therefore ends with no value at all rather than a stale one.
      deleteProductPlanValues();

      // This step reads the product-plan rows stored under this log id, so it has to run before
      // deleteAllForTrans removes them.
      insertProductPlanValues(log.getId());

      getProductInformer().getProductPlansManager().syncGphoneTable(log.getId());

      getProductInformer().getProductPlansManager().deleteAllForTrans(log.getId());

      getProductInformer().getImportExcelLogManager().updateStatusForTrans(log, ImportExcelLogManager.STATUS_COMPLETE_SUCCESS);

      pi.commitConnection();
    }
    catch(Exception ex)
    {
      // The rollback comes first and the error status is written after it, then the failure is
      // rethrown wrapped in a StoreException.
      pi.rollbackConnection();
      logger.error(ex.getMessage(),ex);
      if (log!=null)
        getProductInformer().getImportExcelLogManager().updateStatus(log, ImportExcelLogManager.STATUS_COMPLETE_ERROR);
      throw new StoreException(ex);
    }
  }

  private void insertProductPlanValues(int xlsId) throws StoreException, SQLException, IOException
  {
    List products = getProductInformer().getProducts().getProductsWithPlans();

    Attribute attrTypicalPlan       = pi.getAttributes().getAttribute("typicalPlan");
    Attribute attrTypicalPrice      = pi.getAttributes().getAttribute("typicalPrice");
    Attribute attrMinimumPlan       = pi.getAttributes().getAttribute("minimumPlan");
    Attribute attrMinimumPrice      = pi.getAttributes().getAttribute("minimumPrice");
    Attribute attrCosmotePlan1      = pi.getAttributes().getAttribute("cosmotePlan1");
    Attribute attrCosmotePlanPrice1 = pi.getAttributes().getAttribute("cosmotePlanPrice1");
    Attribute attrCosmotePlan2      = pi.getAttributes().getAttribute("cosmotePlan2");
    Attribute attrCosmotePlanPrice2 = pi.getAttributes().getAttribute("cosmotePlanPrice2");

    // The default and other special plans are fetched once, before the loop, and reused for every
    // product.
    SpecialPlan defaultCosmoteLine1 = pi.getSpecialPlansManager().getDefaultSpecialPlanByLineAndApplciation(1, "C-Labels");
    List otherCosmoteLine1SpecialPlans  = pi.getSpecialPlansManager().getOtherSpecialPlansByLineAndAttribute(1, "C-Labels");
    SpecialPlan defaultCosmoteLine2 = pi.getSpecialPlansManager().getDefaultSpecialPlanByLineAndApplciation(2, "C-Labels");
    List otherCosmoteLine2SpecialPlans  = pi.getSpecialPlansManager().getOtherSpecialPlansByLineAndAttribute(2, "C-Labels");
    SpecialPlan defaultGLabelsLine1 = pi.getSpecialPlansManager().getDefaultSpecialPlanByLineAndApplciation(1, "G-Labels");
    List otherGlabelsLine1SpecialPlans = pi.getSpecialPlansManager().getOtherSpecialPlansByLineAndAttribute(1, "G-Labels");
    SpecialPlan defaultGLabelsLine2 = pi.getSpecialPlansManager().getDefaultSpecialPlanByLineAndApplciation(2, "G-Labels");
    List otherGLabelsLine2SpecialPlans = pi.getSpecialPlansManager().getOtherSpecialPlansByLineAndAttribute(2, "G-Labels");

    for(Iterator i = products.iterator(); i.hasNext();)
    {
      Product p = (Product)i.next();
      // line types: 3 = minimum, 4 = typical, 1/2 = cosmote lines
      ProductPlan minimumProductPlan = populateProductPlan(otherGlabelsLine1SpecialPlans, defaultGLabelsLine1,xlsId,p,SpecialPlansManager.LINE_TYPE_G_LABELS_MINIMUM);
      ProductPlan typicalProductPlan = populateProductPlan(otherGLabelsLine2SpecialPlans, defaultGLabelsLine2,xlsId,p,SpecialPlansManager.LINE_TYPE_G_LABELS_TYPICAL);
      ProductPlan cosmoteLine1Plan   = populateProductPlan(otherCosmoteLine1SpecialPlans, defaultCosmoteLine1,xlsId,p,SpecialPlansManager.LINE_TYPE_C_LABELS_1);
      ProductPlan cosmoteLine2Plan   = populateProductPlan(otherCosmoteLine2SpecialPlans, defaultCosmoteLine2,xlsId,p,SpecialPlansManager.LINE_TYPE_C_LABELS_2);

      // Keyed by Attribute; a slot with no product plan adds nothing, so those attributes stay
      // cleared.
      HashMap newValues = new HashMap();

      logger.debug(new StringBuffer(" Got product <").append(p.getErpCode()).append(">").toString());
      if (minimumProductPlan!=null)
      {
        MobilePlan minPlan = pi.getMobilePlansManager().getMobilePlanById(minimumProductPlan.getMobilePlanId());
        logger.debug(new StringBuffer("   #MinimumPlan <").append(minPlan.getShortDescription()).append(">, MinimumPrice <").append(minimumProductPlan.getProductPrice()).append(">").toString());
        newValues.put(attrMinimumPlan,minPlan.getShortDescription());
        newValues.put(attrMinimumPrice,new Double(minimumProductPlan.getProductPrice()));
      }
      else
        logger.debug("   #Minimum plan is null");
      if (typicalProductPlan!=null)
      {
        MobilePlan typPlan = pi.getMobilePlansManager().getMobilePlanById(typicalProductPlan.getMobilePlanId());
        logger.debug(new StringBuffer("   #TypicalPlan <").append(typPlan.getShortDescription()).append(">, TypicalPrice <").append(typicalProductPlan.getProductPrice()).append(">").toString());
        newValues.put(attrTypicalPlan,typPlan.getShortDescription());
        newValues.put(attrTypicalPrice,new Double(typicalProductPlan.getProductPrice()));
      }
      else
        logger.debug("   #Typical plan is null");
      if (cosmoteLine1Plan!=null)
      {
        MobilePlan cosmotePlan = pi.getMobilePlansManager().getMobilePlanById(cosmoteLine1Plan.getMobilePlanId());
        logger.debug(new StringBuffer("   #CosmotePlan1 <").append(cosmotePlan.getShortDescription()).append(">, cosmotePlanPrice <").append(cosmoteLine1Plan.getProductPrice()).append(">").toString());
        newValues.put(attrCosmotePlan1,cosmotePlan.getShortDescription());
        newValues.put(attrCosmotePlanPrice1,new Double(cosmoteLine1Plan.getProductPrice()));
      }
      else
        logger.debug("   #CosmotePlan1 is null");
      if (cosmoteLine2Plan!=null)
      {
        MobilePlan cosmotePlan = pi.getMobilePlansManager().getMobilePlanById(cosmoteLine2Plan.getMobilePlanId());
        logger.debug(new StringBuffer("   #CosmotePlan2 <").append(cosmotePlan.getShortDescription()).append(">, cosmotePlanPrice <").append(cosmoteLine2Plan.getProductPrice()).append(">").toString());
        newValues.put(attrCosmotePlan2,cosmotePlan.getShortDescription());
        newValues.put(attrCosmotePlanPrice2,new Double(cosmoteLine2Plan.getProductPrice()));
      }
      else
        logger.debug("   #CosmotePlan2 is null");

      // Nothing is written when all four slots are empty, and the modified mark is set only when
      // updateAttributeValues returns true.
      if (newValues.size()>0 && p.updateAttributeValues(newValues))
        p.updateModified();
    }
  }

  /**
   * Returns null when no special plan matches and there is no default. The first special plan whose
   * attribute value matches the product wins, in list order. With no match it falls back to the
   * default special plan.
   */
  private ProductPlan populateProductPlan(List otherSpecialPlans,SpecialPlan defaultSpecialPlan,int xlsId, Product p,int lineType) throws StoreException
  {
    // When the list is null but a default exists, the loop is skipped and the fallback at the end
    // is used.
    if (otherSpecialPlans==null && defaultSpecialPlan==null)
      return null;
    else if (otherSpecialPlans!=null && !otherSpecialPlans.isEmpty())
    {
      for(Iterator i= otherSpecialPlans.iterator(); i.hasNext();)
      {
        SpecialPlan sp = (SpecialPlan)i.next();
        Attribute a = getProductInformer().getAttributes().getAttribute(sp.getAttributeId());
        logger.debug(new StringBuffer(" => Special Plan Attribute <").append(a.getAttributeName()).append(">, type=").append(a.getType().getName()).toString());
        // Dispatches on the attribute type id. An id other than 1 to 4 matches nothing and the
        // loop moves on to the next special plan.
        switch(a.getType().getId())
        {
        case 1: // text
          // Text match is an exact equals between the product's text value and the special plan's
          // text value.
          if (p.isAttributeDefined(a))
            if (p.getTextValue(a).equals(sp.getTextValue()))
              return pi.getProductPlansManager().getPlanBySpecialPlanAndLineType(p.getId(), xlsId, sp, lineType);
          break;
        case 2: // literal
          // For a literal, the displayed value of the product's chosen literal is compared with
          // the special plan's text value.
          if (p.isAttributeDefined(a))
            if (p.getLiteralValue(a).getDisplayValue().equals(sp.getTextValue()))
              return pi.getProductPlansManager().getPlanBySpecialPlanAndLineType(p.getId(), xlsId, sp, lineType);
          break;
        case 3: // number
          if (p.isAttributeDefined(a))
          {
            Number minValue = sp.getMinValue();
            // A max stored as 0 or NULL loads as null, which is read here as 0.
            Number maxValue = sp.getMaxValue()!=null ? sp.getMaxValue() : new Double(0);
            double pValue = p.getDoubleValue(a);
            // Three tests in order. For min 3 and max 3, a value of 3 matches the first. For min 2
            // and max null, max is read as 0, so a value of 5 matches the second as an open-ended
            // lower bound. For min 2 and max 4, a value of 3 matches the third, an inclusive
            // range.
            if (pValue==minValue.doubleValue() && pValue==maxValue.doubleValue())
              return pi.getProductPlansManager().getPlanBySpecialPlanAndLineType(p.getId(), xlsId, sp, lineType);
            else if (maxValue.doubleValue()==0d && pValue>=minValue.doubleValue())
              return pi.getProductPlansManager().getPlanBySpecialPlanAndLineType(p.getId(), xlsId, sp, lineType);
            else if (minValue.doubleValue()<=pValue && maxValue.doubleValue()>=pValue)
              return pi.getProductPlansManager().getPlanBySpecialPlanAndLineType(p.getId(), xlsId, sp, lineType);
          }
          break;
        case 4: // boolean
          // Only the product's flag is checked; the special plan's values play no part, so any
          // product with the attribute set to true matches.
          if (p.isAttributeDefinedWithBooleanTrue(a))
            return pi.getProductPlansManager().getPlanBySpecialPlanAndLineType(p.getId(), xlsId, sp, lineType);
          break;
        }
      }
    }
    // The fallback is reached both when no listed special plan matched and when the list was null
    // or empty.
    return defaultSpecialPlan==null ? null : pi.getProductPlansManager().getPlanBySpecialPlanAndLineType(p.getId(), xlsId, defaultSpecialPlan, lineType);
  }

  /**
   * Removes the values of each resolved plan attribute from all products, one attribute per call.
   */
  private void deleteProductPlanValues() throws StoreException, Exception
  {
    for (Iterator i = getPlanAttributes().iterator(); i.hasNext();)
    {
      Attribute attribute = (Attribute)i.next();
      logger.debug(new StringBuffer(" ==> Removing attribute <").append(attribute.getAttributeName()).append("> from ALL PRODUCTS").toString());
      getProductInformer().getProducts().deleteAttributeValues(attribute);
    }
  }

  /**
   * First stage of an import. It returns the new log after its status is set to import success and
   * a job is scheduled for updateDate.
   */
  public ImportExcelLog prepareTempTables(Date updateDate, String filename, Map planPrices, Map productPrices) throws StoreException
  {
    logger.debug(new StringBuffer(" ==> updateDate.getTime() <").append(updateDate.getTime()).append(">").toString());
    // The log is created first because its id keys every temp row and names the Quartz job. A null
    // log throws before any other work.
    ImportExcelLog log = getProductInformer().getImportExcelLogManager().create(filename, ImportExcelLogManager.STATUS_IMPORT_RUNNING, updateDate);
    if (log==null)
      throw new StoreException("Could not get the inserted log from the databese!");

    try
    {
      // Runs after the new log exists, so getPendingImportExceptThis can leave it out.
      cancelLastPendingImport(log);

      // Rows already stored under this id are deleted before inserting, so each table holds only
      // this import's data.
      getProductInformer().getPlansTempManager().deleteAllForTrans(log.getId());
      getProductInformer().getPlansTempManager().insertPlansTempForTrans(planPrices, log.getId());

      getProductInformer().getProductPlansManager().deleteAllForTrans(log.getId());
      getProductInformer().getProductPlansManager().insertProductPlans(productPrices, log.getId(), true);

      getProductInformer().getImportExcelLogManager().updateStatusForTrans(log, ImportExcelLogManager.STATUS_IMPORT_SUCCESS);

      // The job is scheduled before the commit; its name is the log id, which is the same name
      // cancelQuartzJob later unschedules by.
      createNewQuartzJob(log);

      getProductInformer().commitConnection();

      return log;
    }
    catch(Exception ex)
    {
      // The error status is written after the rollback, and the cause is rethrown as a
      // StoreException.
      getProductInformer().rollbackConnection();
      logger.error(ex.getMessage(),ex);
      if (log!=null)
        getProductInformer().getImportExcelLogManager().updateStatus(log,ImportExcelLogManager.STATUS_IMPORT_ERROR);
      throw new StoreException(ex);
    }
  }

  /**
   * Marks every other pending import as cancelled and removes its trigger. The trigger name is the
   * pending log's id as text, matching the name given in createNewQuartzJob.
   */
  private void cancelLastPendingImport(ImportExcelLog log) throws StoreException
  {
    List pendingImports = getProductInformer().getImportExcelLogManager().getPendingImportExceptThis(log);
    for (Iterator i = pendingImports.iterator(); i.hasNext();)
    {
      ImportExcelLog pendingLog = (ImportExcelLog)i.next();
      // Null entries in the list are skipped.
      if (pendingLog!=null)
      {
        getProductInformer().getImportExcelLogManager().cancelPendingImport(pendingLog.getId());
        cancelQuartzJob(String.valueOf(pendingLog.getId()));
      }
    }
  }

  /**
   * Each call builds a scheduler from the default Quartz configuration, starts it and removes the
   * named trigger from group Group_1. Any failure is logged and rethrown as a StoreException.
   */
  private void cancelQuartzJob(String tiggerName) throws StoreException
  {
    logger.debug(new StringBuffer("Trying to connection to scheduler, unschedule trigger: ").append(tiggerName).toString());
    try
    {
      StdSchedulerFactory sf = new StdSchedulerFactory();
      sf.initialize();
      Scheduler sched = sf.getScheduler();
      sched.start();
      sched.unscheduleJob(tiggerName, "Group_1");
    }
    catch (Exception ex)
    {
      logger.error(ex.getMessage(),ex);
      throw new StoreException(ex);
    }
  }

  private void createNewQuartzJob(ImportExcelLog log) throws StoreException
  {
    logger.debug(new StringBuffer("Trying to connection to scheduler, to create new job for ").append(log).toString());
    try
    {
      quartzNewJobDate.format(log.getUpdateDate());

      String jobName = String.valueOf(log.getId());
      // Job and trigger share the log id as name and the group Group_1, which is how
      // cancelQuartzJob finds the trigger.
      JobDetail job = new JobDetail(jobName, "Group_1", ImportMobilePricesJob.class);

      // A SimpleTrigger given only a start time fires once, at the log's update date.
      Trigger trigger = new SimpleTrigger(jobName,"Group_1",log.getUpdateDate());

      // As in cancelQuartzJob, a scheduler is built from the default configuration and started
      // before the job is added.
      StdSchedulerFactory sf = new StdSchedulerFactory();
      sf.initialize();
      Scheduler sched = sf.getScheduler();
      sched.start();
      sched.scheduleJob(job, trigger);
    }
    catch (Exception ex)
    {
      logger.error(ex.getMessage(),ex);
      throw new StoreException(ex);
    }
  }
}
