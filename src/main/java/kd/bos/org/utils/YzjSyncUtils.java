/*
 * Syncs local organizations with a remote org directory reached through IYzjOrgService, and every
 * public sync method acts only when the service config's sync mode is 3. Adding keeps entries
 * whose duty number is "01", turns their long names into backslash department paths, and looks
 * those paths up remotely. Matches are marked on the OrgEntity and dropped from the add list, the
 * rest are added, and per-item results are copied back. Deleting tries stored remote ids first,
 * then long names for whatever was not found. Move, rename and sort-code calls each send a
 * one-item list. Legacy methods update remote-id and leaf flags on bos_org_structure rows.
 */
package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgEntity;
import kd.bos.org.model.OrgStructureEntity;
import kd.bos.org.model.OrgUnit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.yzj.interfaces.IYzjOrgService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.org.YzjOrgParam;
import kd.bos.yzj.service.YzjServiceFactory;

/**
 * 云之家组织同步工具类
 */
public class YzjSyncUtils {
	
	private static final Log log =LogFactory.getLog(YzjSyncUtils.class);
	
	/**
	 * 在云之家中新增组织。
	 * @param orgList 组织数据集合
	 * @return true:成功；false：失败
	 */
	public static boolean addYzjOrg(List<OrgEntity> orgList)
	{
		// An empty list counts as success, and no service is created.
		if(Utils.isListEmpty(orgList))
		{
			return true;
		}
		IYzjOrgService yzjService = YzjServiceFactory.getOrgService();
		return addYzjOrg(yzjService,orgList);
	}
	/**
	 * 在云之家中新增组织
	 * @param yzjService 实例化的 云之家组织服务类
	 * @param orgList 组织数据集合
	 * @return true:成功；false：失败
	 */
	public static boolean addYzjOrg(IYzjOrgService yzjService,List<OrgEntity> orgList)
	{
		// A null service or an empty list counts as success with no remote call, so callers can't
		// tell "skipped" from "done".
		if( Utils.isListEmpty(orgList) || (yzjService == null) )
		{
			return true;
		}
		YzjConfig yzjConfig = yzjService.getConfig();
		//仅在同步模式为3时处理
		if(3 != yzjConfig.getSyncMode() )
		{
			return true;
		}
		//判断是否有主职组织
		int count = orgList.size();
		List<YzjOrgParam> yzjOrgList = new ArrayList<YzjOrgParam>( count );
		List<String> sameOrgList = new ArrayList<>(count);
		for( OrgEntity orgEntity : orgList )
		{
			// Entities without a duty, or whose duty number isn't "01", are left untouched: their
			// success flag and message are never set here.
			if((orgEntity.getDuty() == null) || (!"01".equals(orgEntity.getDuty().getNumber())))
			{
				continue;
			}
			OrgStructureEntity orgStru = orgEntity.getOrgViewStru();
			String fullname = orgStru.getFullname();
			// Deduplicates by long name, so two entities both named "Root_A" send only one param.
			// The later entity still gets its result, because isAddYzjOrgSuccess matches by name.
			if( sameOrgList.contains( fullname) )
			{
				continue;
			}
			sameOrgList.add( fullname);
			YzjOrgParam org = new YzjOrgParam();
			org.setFullname( getYzjFullname( fullname ) );
			org.setSortCode(Long.toString( orgStru.getSortCode() ));
			yzjOrgList.add( org );
		}
		if( yzjOrgList.isEmpty() )
		{
			return true;
		}
		// Used by findYzjExistsOrg to prefix the remote department path back into a local long
		// name.
		String rootOrgName = yzjService.getRootOrgName();
		
		//先按组织长名称进行查询，得到云之家的id，查询不到的，再新增
		if( ! queryYzjExistsOrg( yzjService,orgList, yzjOrgList, rootOrgName))
		{
			return false;
		}
		
		//如果已经全部存在
		if( yzjOrgList.isEmpty() )
		{
			return true;
		}
		
		//上一个查询已经将已经存在的移除，所以达到新增的组织不存在的情况
		yzjService.add(yzjOrgList);
		//成功判断
		return isAddYzjOrgSuccess(yzjOrgList,orgList);
	}
	
	/**
	 * For each param with a non-blank name, it updates the first entity whose converted long name
	 * matches. A success sets the imported flag and remote id; a failure sets message M00123. One
	 * failure makes the result false, but every matched entity is still updated.
	 */
	private static boolean isAddYzjOrgSuccess(List<YzjOrgParam> yzjOrgList,List<OrgEntity> orgList)
	{
		boolean isAddSuccess = true;
		for( YzjOrgParam orgModel : yzjOrgList )
		{
			String fullname = orgModel.getFullname();
			if(StringUtils.isBlank(fullname))
			{
				continue;
			}
			for( OrgEntity orgEntity : orgList )
			{
				OrgStructureEntity orgStruct = orgEntity.getOrgViewStru();
				if( ! fullname.equals(getYzjFullname( orgStruct.getFullname() ) ))
				{
					continue;
				}
				if( orgModel.isSuccess() )
				{
					orgEntity.setYzjImorted( true );
					orgEntity.setYzjOrgId( orgModel.getYzjOrgId() );
				}
				else
				{
					isAddSuccess = false;
					orgEntity.setMsg( OrgMessage.getMessage( "M00123", orgModel.getMsg() ) );
				}
				orgEntity.setSuccess( orgModel.isSuccess() );
				break;
			}
		}
		return isAddSuccess;
	}
	
	//组织长名称转为云之家的部门路径（与findYzjExistsOrg的比较一致）：去掉根组织名称，以“\”分隔，根组织为rootPath
	private static String getYzjFullname(String fullname)
	{
		// With a separator of "_", "Root_Sales_East" cuts at index 4 to give "Sales_East", which
		// becomes "Sales\East". A name with no separator, i.e. the root, maps to the two-backslash
		// root path.
		String fullNameSep = OrgUnitServiceHelper.getOrgSeparation().getFullNameSep();
		int index = fullname.indexOf( fullNameSep );
		return index < 0 ? "\\\\" : fullname.substring( index + fullNameSep.length() ).replace( fullNameSep, "\\" );
	}
	
	private static boolean queryYzjExistsOrg(IYzjOrgService yzjService,List<OrgEntity> orgList,List<YzjOrgParam> yzjOrgList,String rootOrgName)
	{
		boolean isSuccess = true;
		// Each returned map is later read for its "id", "department" and "parentId" entries.
		List<Map<String,Object>> orgMapList = yzjService.get( 1, yzjOrgList);
		if( Utils.isListEmpty(orgMapList) )
		{
			return isSuccess;
		}
		
		List<String> yzjOrgIds = new ArrayList<>(orgMapList.size());
		for( Map<String,Object> orgMap : orgMapList)
		{
			String yzjOrgId = String.valueOf( orgMap.get("id") );
			yzjOrgIds.add(yzjOrgId );
		}
		// Holds the remote ids that are already stored on view-"01" structure rows, keyed by
		// remote id. The caller only tests the keys.
		Map<String,String> existsOrgMap = queryExsitsYzjOrg( yzjOrgIds);
		String rootPath = "\\\\";
		for( Map<String,Object> orgMap : orgMapList)
		{
			for( OrgEntity orgEntity : orgList )
			{
				// The call is placed before "&& isSuccess" so that every entity is still checked
				// and marked after an earlier failure.
				isSuccess = findYzjExistsOrg( orgEntity,rootPath,orgMap, rootOrgName,existsOrgMap ) && isSuccess;
			}
			
			// Runs after the entity loop, so the param is removed only after all entities have
			// been compared against this remote org.
			removeExsitsYzjOrg( yzjOrgList,orgMap,rootPath);
		}
		return isSuccess;
	}
	
	/**
	 * 查找已经存在的组织，如果存在并同步了云之家，认为该组织已经同步至云之家
	 * @return true：查找成功；false：查找失败
	 */
	private static boolean findYzjExistsOrg(OrgEntity orgEntity,String rootPath,Map<String,Object> orgMap,String rootOrgName,Map<String,String> existsOrgMap)
	{
		String yzjOrgId = String.valueOf( orgMap.get("id") );
		String department = String.valueOf(orgMap.get("department") );
		
		OrgStructureEntity orgStru = orgEntity.getOrgViewStru();
		String paramFullname = orgStru.getFullname();
		boolean isSameOrg = false;
		// The root matches only a remote org with a blank parentId, because the root's department
		// path can't be compared by name.
		if( rootPath.equals(getYzjFullname(paramFullname)) )
		{
			isSameOrg = StringUtils.isBlank(orgMap.get("parentId"));
		}
		else
		{
			String fullNameSep = OrgUnitServiceHelper.getOrgSeparation().getFullNameSep();
			// Rebuilds a local long name from the remote path: "Sales\East", with root "Root" and
			// separator "_", becomes "Root_Sales_East". A missing department becomes the text
			// "null" and never matches.
			String fullname = department.replace( "\\", fullNameSep );
			fullname = rootOrgName + fullNameSep + fullname;
			if( fullname.equals(paramFullname) )
			{
				isSameOrg = true;
			}
		}
		//已经存在
		if( isSameOrg )
		{
			//且已存在并同步了云之家
			if(  existsOrgMap.containsKey(yzjOrgId) )
			{
				orgEntity.setYzjOrgId( yzjOrgId );
				orgEntity.setYzjImorted( false);
				orgEntity.setSuccess(false );
				orgEntity.setMsg( OrgMessage.getMessage( "M00126"));
				return false;
			}
			// Otherwise the org is treated as already imported, and it succeeds without being
			// added again.
			orgEntity.setYzjImorted( true);
			orgEntity.setYzjOrgId( yzjOrgId );
			orgEntity.setSuccess( true );
		}
		return true;
	}
	
	//将已经存在的组织，从更新集合中清除
	private static void removeExsitsYzjOrg(List<YzjOrgParam> yzjOrgList,Map<String,Object> orgMap,String rootPath)
	{
		String department = String.valueOf(orgMap.get("department") );
		Object yzjParentOrgId = orgMap.get("parentId");

		// Removes at most one param per remote org: the first one that is either the root path
		// under a parentless remote org or has an equal department path.
		Iterator<YzjOrgParam> iterator = yzjOrgList.iterator();
		while (iterator.hasNext()) 
		{
			YzjOrgParam yzjOrgParam = iterator.next();
			String orgPath = yzjOrgParam.getDepartment();
			//根组织
			if( rootPath.equals(orgPath) && StringUtils.isBlank(yzjParentOrgId) )
			{
				iterator.remove();
				break;
			}
			if(department.equals(orgPath))
			{
				iterator.remove();
				break;
			}
		}
	}
	
	private static Map<String,String> queryExsitsYzjOrg(List<String> yzjOrgIds)
	{
		Map<String,String> existsOrgMap = new HashMap<>();
		String selectFields = "id,yzjorgid,fullname";
		// Restricts the lookup to view "01" rows whose yzjorgid is one of the returned ids. If ids
		// repeat, the last row wins.
		QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
		QFilter yzjidFilter= new QFilter("yzjorgid", "in", yzjOrgIds);
		QFilter[] filters = {viewFilter,yzjidFilter};
		DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure", selectFields, filters);
		if( Utils.isListEmpty(orgCol))
		{
			return existsOrgMap;
		}
		for( DynamicObject orgObj : orgCol )
		{
			existsOrgMap.put( orgObj.getString("yzjorgid"), orgObj.getString("fullname") );
		}
		return existsOrgMap;
	}
	
	//***************************** 以下是云之家组织删除 相关的方法 分限割线 ***************************/
	/**
	 * 根据组织ID，在云之家中删除组织数据。
	 * @param orgIds 组织ID集合
	 * @param errorMsg 处理失败时，在该集合中增加错误信息
	 * @return true：处理结果为所以删除成功；否则，false
	 */
	public static boolean delYzjOrg(List<Long> orgIds,List<String> errorMsg)
	{
		if(Utils.isListEmpty(orgIds))
		{
			return true;
		}
		IYzjOrgService yzjService = YzjServiceFactory.getOrgService();
		return delYzjOrg( yzjService,orgIds,errorMsg);
	}
	
	/**
	 * 根据组织ID，在云之家中删除组织数据
	 * @param yzjService 实例化的 云之家组织服务类
	 * @param orgIds 组织ID集合
	 * @param errorMsg 处理失败时，在该集合中增加错误信息
	 * @return true：处理结果为所以删除成功；否则，false
	 */
	public static boolean delYzjOrg(IYzjOrgService yzjService,List<Long> orgIds,List<String> errorMsg)
	{
		if(Utils.isListEmpty(orgIds) || (yzjService == null))
		{
			return true;
		}
		//仅在同步模式为3时处理
		YzjConfig yzjConfig = yzjService.getConfig();
		if( 3 != yzjConfig.getSyncMode() )
		{
			return true;
		}
		
		log.info("根据组织ID删除云之家组织：" + orgIds);
		// Works on a copy because delYzjOrgById removes found ids from it, and the caller's list
		// must stay unchanged.
		List<Long> tempOrgIds = new ArrayList<>(orgIds );
		//根据云之家组织id删除
		boolean result = delYzjOrgById( yzjService,tempOrgIds,errorMsg);
		//根据长名称删除
		if(! tempOrgIds.isEmpty() )
		{
			// The call comes first so the long-name pass still runs after an id failure. It only
			// covers ids not found remotely by stored id.
			result = delYzjOrgByFullname( yzjService,tempOrgIds,errorMsg) && result;
		}
		return result;
	}
	
	//根据云之家id删除
	private static boolean delYzjOrgById(IYzjOrgService yzjService,List<Long> orgIds,List<String> errorMsg)
	{
		// Ids whose stored remote id is blank or "0" are left out of the params, so they stay in
		// orgIds for the long-name pass.
		Map<Long,String> yzjorgIdMap = OrgViewUtils.getOrgYzjId( orgIds );
		if( yzjorgIdMap.isEmpty() )
		{
			return true;
		}
		List<YzjOrgParam> orgModelList = getDelYzjOrgByIdParam( yzjorgIdMap);
		//用于查询、再删除已经找到的记录
		List<YzjOrgParam> existsList = new ArrayList<>( yzjorgIdMap.size() );
		//用于从orgIds中移除找到的组织id
		List<Long> deletedOrgIds = new ArrayList<>();
		getDelOrgYzjId( yzjService,orgModelList,existsList,deletedOrgIds );
		// For example, with orgIds [1,2,3], where 1 is found remotely, 2 has id "0" and 3 isn't
		// found, [2,3] remain for delYzjOrgByFullname.
		orgIds.removeAll(deletedOrgIds);
		//都查询不到，表示成功
		if( existsList.isEmpty() )
		{
			return true;
		}
		//按云之家id删除组织数据
		yzjService.deleteById( existsList );
		// Stops at the first failed param and adds a single M00124 message. Any failures after it
		// are not reported.
		for( YzjOrgParam orgModel : existsList )
		{
			if( orgModel.isSuccess() )
			{
				continue;
			}
			if( errorMsg != null)
			{
				errorMsg.add( OrgMessage.getMessage( "M00124",orgModel.getMsg() ));
			}
			return false;
		}
		return true;
	}
	
	private static void getDelOrgYzjId(IYzjOrgService yzjService,List<YzjOrgParam> orgModelList,List<YzjOrgParam> existsList,List<Long> deletedOrgIds)
	{
		// Lookup by remote id. A param goes into existsList once for each returned map whose "id"
		// equals its remote id.
		List<Map<String,Object>> yzjOrgList = yzjService.get( 0, orgModelList);
		if( Utils.isListEmpty( yzjOrgList))
		{
			return;
		}
		for( YzjOrgParam yzjOrgParam : orgModelList)
		{
			String yzjOrgId = yzjOrgParam.getYzjOrgId();
			for( Map<String,Object> yzjOrgMap : yzjOrgList)
			{
				if( yzjOrgId.equals(String.valueOf(yzjOrgMap.get("id"))) )
				{
					existsList.add( yzjOrgParam );
					deletedOrgIds.add( Long.valueOf( yzjOrgParam.getId() ) );
				}
			}
		}
	}
	
	private static List<YzjOrgParam> getDelYzjOrgByIdParam(Map<Long,String> yzjorgIdMap)
	{
		List<YzjOrgParam> orgModelList = new ArrayList<>(yzjorgIdMap.size());
		for( Map.Entry<Long, String> entry: yzjorgIdMap.entrySet() )
		{
			long orgId = entry.getKey().longValue();
			String yzjOrgId = entry.getValue();
			if( StringUtils.isNotBlank(yzjOrgId) && ! "0".equals(yzjOrgId) )
			{
				YzjOrgParam orgModel = new YzjOrgParam();
				orgModel.setId( orgId );
				orgModel.setYzjOrgId(yzjOrgId);
				orgModelList.add( orgModel );
			}
			else
			{
				log.info( orgId +"：组织的云之家ID未设置：" + yzjOrgId );
			}
		}
		return orgModelList;
	}
	/***
	 * 根据长名称删除组织信息。
	 * <pre>
	 * 删除已经存在的组织，
	 *     不存在的组织数据，认为已经删除，不需要重新删除。
	 * </pre>
	 */
	private static boolean delYzjOrgByFullname(IYzjOrgService yzjService,List<Long> orgIds,List<String> errorMsg)
	{
		log.info("根据组织长名称删除云之家组织：" + orgIds);
		Map<Long,String> fullNameMap = OrgViewUtils.getOrgYzjFullname( orgIds );
		// Unlike remote lookups that find nothing, which count as success, having no long names
		// for the remaining ids is a failure (M00127).
		if( (fullNameMap == null) || fullNameMap.isEmpty() )
		{
			if( errorMsg != null )
			{
				errorMsg.add( OrgMessage.getMessage( "M00127"));
			}
			return false;
		}
		log.info("根据组织长名称删除云之家组织：" + fullNameMap);
		List<YzjOrgParam> orgModelList = getDelYzjOrgByFullnameParam( fullNameMap);
		List<YzjOrgParam> existsList = new ArrayList<>( );
		//查询组织是否在云之家中存在
		getDelYzjOrgIdByFullname(yzjService,orgModelList,existsList);
		//都不存在，表示成功
		if( existsList.isEmpty())
		{
			return true;
		}
		//删除已经存在的组织数据
		yzjService.delete(existsList );
		for( YzjOrgParam orgModel : existsList )
		{
			if( orgModel.isSuccess() )
			{
				continue;
			}
			if( errorMsg != null)
			{
				errorMsg.add( OrgMessage.getMessage( "M00124",orgModel.getMsg() ));
			}
			return false;
		}
		return true;
	}
	
	//从长名称中查询，返回存在的list，用于删除已经找到的组织记录
	private static void getDelYzjOrgIdByFullname(IYzjOrgService yzjService,List<YzjOrgParam> orgModelList,List<YzjOrgParam> existsList)
	{
		// Params are matched on getDepartment against each returned "department" value, and each
		// match is added to existsList.
		List<Map<String,Object>> yzjOrgList = yzjService.get( 1, orgModelList);
		if( Utils.isListEmpty( yzjOrgList))
		{
			return;
		}
		for( YzjOrgParam yzjOrgParam : orgModelList)
		{
			String yzjFullname = yzjOrgParam.getDepartment();
			for( Map<String,Object> yzjOrgMap : yzjOrgList)
			{
				if( yzjFullname.equals(String.valueOf(yzjOrgMap.get("department"))) )
				{
					existsList.add( yzjOrgParam);
				}
			}
		}
	}
	
	//功能说明：生成删除组织 的参数
	private static List<YzjOrgParam> getDelYzjOrgByFullnameParam(Map<Long,String> fullNameMap)
	{
		List<YzjOrgParam> orgModelList = new ArrayList<>(fullNameMap.size());
		for( Map.Entry<Long, String> entry: fullNameMap.entrySet() )
		{
			String yzjFullname = entry.getValue();
			// Orgs with a blank long name get no param, so they are neither deleted nor reported.
			if( StringUtils.isNotBlank(yzjFullname) )
			{
				YzjOrgParam orgModel = new YzjOrgParam();
				orgModel.setId( entry.getKey().longValue()  );
				orgModel.setFullname( yzjFullname);
				orgModelList.add( orgModel );
			}
		}
		return orgModelList;
	}
	
	//***************************** 以下是修改组织 相关的方法 分限割线 ***************************/
	/**
	 * 根据云之家id，移动组织树
	 * @param yzjOrgId 移动的组织id
	 * @param yzjParentId 目标父组织id
	 */
	public static void moveYzjOrg(String yzjOrgId,String yzjParentId)
	{
		// This overload drops the message that the service-taking overload returns.
		IYzjOrgService orgService = YzjServiceFactory.getOrgService();
		moveYzjOrg(orgService,yzjOrgId,yzjParentId);
	}
	/**
	 * 根据云之家id，移动组织树
	 * @param yzjService 云之家组织接口的实例
	 * @param yzjOrgId 移动的组织id
	 * @param yzjParentId 目标父组织id
	 */
	public static String moveYzjOrg(IYzjOrgService yzjService,String yzjOrgId, String yzjParentId)
	{
		// Returns "" when skipped or when the service leaves no message; otherwise it returns the
		// raw message from the param.
		if( (yzjService == null) || (3 != yzjService.getConfig().getSyncMode()) )
		{
			return "";
		}
		YzjOrgParam orgModel = new YzjOrgParam();
		orgModel.setYzjOrgId( yzjOrgId );
		orgModel.setMoveToYzjOrgId(yzjParentId );
		List<YzjOrgParam> yzjOrgList = new ArrayList<YzjOrgParam>(1);
		yzjOrgList.add( orgModel);
		yzjService.move(yzjOrgList );
		String result = orgModel.getMsg();
		if( StringUtils.isBlank(result) )
		{
			return "";
		}
		return result;
	}
	
	public static String updateYzjOrgName(String yzjOrgId,String orgName)
	{
		IYzjOrgService orgService = YzjServiceFactory.getOrgService();
		return updateYzjOrgName(orgService,yzjOrgId, orgName);
	}
	
	/**
	 * 修改云之家的组织名称
	 * @param yzjService 云之家组织接口的实例
	 * @param yzjOrgId 组织的云之家id
	 * @param orgName 组织名称
	 */
	public static String updateYzjOrgName(IYzjOrgService yzjService,String yzjOrgId,String orgName)
	{
		if(  (yzjService == null) || (3 != yzjService.getConfig().getSyncMode()) )
		{
			return "";
		}
		// A blank remote id returns M00128 without calling the service.
		if( StringUtils.isBlank(yzjOrgId))
		{
			return OrgMessage.getMessage( "M00128");
		}
		List<YzjOrgParam> yzjOrgList = new ArrayList<YzjOrgParam>(1);
		YzjOrgParam orgModel = new YzjOrgParam();
		orgModel.setYzjOrgId( yzjOrgId );
		orgModel.setName( orgName);
		yzjOrgList.add( orgModel);
		yzjService.updateNameById( yzjOrgList );
		String result = orgModel.getMsg();
		if( StringUtils.isBlank(result) )
		{
			return "";
		}
		// A non-blank service message is wrapped in M00125.
		return OrgMessage.getMessage( "M00125",result);
	}
	public static void updateOrgSortCode(String yzjOrgId,long sortCode)
	{
		IYzjOrgService orgService = YzjServiceFactory.getOrgService();
		updateOrgSortCode(orgService,yzjOrgId, sortCode);
	}
	
	/**
	 * 修改云之家的组织排序码
	 * @param yzjService 云之家组织接口的实例
	 * @param yzjOrgId 组织的云之家id
	 * @param sortCode 排序码
	 */
	public static void updateOrgSortCode(IYzjOrgService yzjService,String yzjOrgId,long sortCode)
	{
		if(  (yzjService == null) || (3 != yzjService.getConfig().getSyncMode()) )
		{
			return;
		}
		List<YzjOrgParam> yzjOrgList = new ArrayList<YzjOrgParam>(1);
		YzjOrgParam yzjOrg = new YzjOrgParam();
    	yzjOrg.setYzjOrgId( yzjOrgId );
    	yzjOrg.setSortCode(Long.toString(sortCode) );
    	yzjOrgList.add( yzjOrg);
    	// Sends the sort code as a decimal string, for example 120 becomes "120". Nothing is
    	// returned to the caller.
    	yzjService.updateWeightById( yzjOrgList );
	}
	
	
	
	//***************************** 以下是废弃方法的集合 分限割线 ***************************/
	
	/**
	 * 保存来自云之家的上游组织信息,并设置相关字段。
	 * @param lstOrgUnits
	 * @return true: 新增成功; false: 新增失败
	 * @deprecated 该方法已经过时，请使用#addYzjOrg(List<OrgEntity>)方法
	 */
	@Deprecated
	public static boolean addOrgUnit(List<OrgUnit> lstOrgUnits){
		// Unlike addYzjOrg, an empty list here is a failure.
		if(Utils.isListEmpty(lstOrgUnits)){
			log.info("组织新增失败：组织信息不能为空。");
			return false;
		}
		return OrgUtils.addOrgUnit(lstOrgUnits);
	}
	
	/**
	 * 保存来自云之家的上游组织信息(所有的.同时进行关联)到行政组织中心.（Add）
	 * @param orgStructureList
	 * @return true: 新增成功; false: 新增失败
	 * @deprecated 该方法已经过时，请使用#addYzjOrg方法
	 */
	@Deprecated
	public static boolean addAdminOrgStructure(List<OrgUnit> orgStructureList) {
		// Same delegate and the same empty-list failure as addOrgUnit.
		if (Utils.isListEmpty(orgStructureList)) {
			log.info("组织结构新增失败：组织信息不能为空。");
			return false;
		}
		return OrgUtils.addOrgUnit(orgStructureList);
	}

	/**
	 * 行政组织结构,更新<br>
	 * 根据云之家组织的id,更新基础数据中对应组织的云之家id、父组织及排序码等信息
	 * @param updateOrgMap 存储最新的组织结构，key:云之家中组织标识   value:组织对象
	 * @param yzjOrgIdList 需要更新的组织id 云之家中的标识ID
	 * @return true:成功；false，失败
	 * @deprecated 该方法已经过时
	 */
	@Deprecated
	public static boolean updateAdminOrgStructure(Map<String, OrgUnit> updateOrgMap,List<String> yzjOrgIdList) {
		if ((updateOrgMap == null) || (updateOrgMap.size() == 0) || Utils.isListEmpty(yzjOrgIdList)) {
			log.info("组织结构新增失败：组织信息不能为空。");
			return false;
		}
		//通过云之家ID查询结果集并更新
		String selectProperties = "id,org,parent,yzjorgid,yzjparentorgid,sortcode,isfreeze,isleaf,isctrlunit,isstatsum";
		QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
		QFilter orgFilter = new QFilter("yzjorgid", "in", yzjOrgIdList);
		QFilter[] filters = {viewFilter,orgFilter};
		// Loads view-"01" structure rows whose yzjorgid is in the list. Finding none returns
		// false.
		DynamicObject[] orgArr = BusinessDataServiceHelper.load("bos_org_structure", selectProperties, filters);
		if( (orgArr == null) || (orgArr.length == 0) )
		{
			return false;
		}
		for (DynamicObject org : orgArr) {
			String yzjOrgId = org.getString("yzjorgid");
			OrgUnit orgUnit = updateOrgMap.get(yzjOrgId);
			// Rows whose remote id has no OrgUnit entry are left unchanged, but they are still
			// saved below.
			if (orgUnit == null) {
				continue;
			}
			// Replaces the remote id and remote parent id with the OrgUnit's values, and forces
			// fixed flags: not frozen, leaf, not a control unit, not a statistics summary.
			org.set("yzjorgid", orgUnit.getFyzjorgid());
			org.set("yzjparentorgid",  orgUnit.getParentYzjOrgid());
			org.set("sortcode", orgUnit.getSortCode());
			org.set("isfreeze",Boolean.FALSE);
			org.set("isleaf", Boolean.TRUE);
			org.set("isctrlunit", Boolean.FALSE);
			org.set("isstatsum", Boolean.FALSE);
		}
		SaveServiceHelper.save(orgArr);
		return true;
	}	
	
	/**
	 * 更新组织是否叶子的状态。将指定的父组织设置为非叶子。
	 * @param yzjParentOrgIds 需要更新的父级组织ID
	 */
	public static void updateOrgParentIsLeaf(List<String> yzjParentOrgIds)
	{
		// A null view number applies the update across all views.
		updateOrgParentIsLeaf(yzjParentOrgIds, null);
	}
	/**
	 * 更新组织是否叶子的状态。将指定的父组织设置为非叶子。
	 * @param yzjParentOrgIds 需要更新的父级组织ID
	 * @param orgViewNumber 组织视图的标识
	 */
	public static void updateOrgParentIsLeaf(List<String> yzjParentOrgIds,String orgViewNumber)
	{
		if( Utils.isListEmpty(yzjParentOrgIds) )
		{
			return;
		}
		QFilter viewFilter = null;
		if( StringUtils.isNotBlank(orgViewNumber) )
		{
			viewFilter = new QFilter("view.number", "=",orgViewNumber);
		}
		//先找到父级为指定组织的下级组织
		String selectFields = "id,view,yzjorgid,yzjparentorgid";
		// First pass: child rows whose remote parent id is in the list, grouped by view id. This
		// tells which parents have children in which view.
		QFilter parentFilter = new QFilter("yzjparentorgid", "in", yzjParentOrgIds);
		if( viewFilter != null )
		{
			parentFilter = parentFilter.and(viewFilter);
		}
		QFilter[] filters = {parentFilter};
		DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure", selectFields, filters);
		Map<Long ,List<String>> parentOrgMap = new HashMap<>();
		getUpdateOrgParentIsLeafParentMap( orgCol,parentOrgMap );
		
		//再找到指定的父级组织本身
		String selectProperties =  "id,view,org,yzjorgid,isleaf,isctrlunit,isstatsum";
		// Second pass: the parent rows themselves, which get their flags set from the child map
		// and are then saved.
		QFilter orgFilter = new QFilter("yzjorgid", "in", yzjParentOrgIds);
		if( viewFilter != null )
		{
			orgFilter = orgFilter.and(viewFilter);
		}
		filters = new QFilter[]{orgFilter };
		DynamicObject[] orgArr = BusinessDataServiceHelper.load("bos_org_structure", selectProperties, filters);
		if( (orgArr == null) || (orgArr.length == 0) )
		{
			return;
		}
		for (DynamicObject org : orgArr) 
		{
			genUpdateOrgParentIsLeafObj(org,parentOrgMap);
		}
		SaveServiceHelper.save(orgArr);
	}
	
	private static void getUpdateOrgParentIsLeafParentMap(DynamicObjectCollection orgCol,Map<Long ,List<String>> parentOrgMap)
	{
		if( (orgCol== null) || orgCol.isEmpty() )
		{
			return;
		}
		for( DynamicObject org : orgCol )
		{
			String yzjParentOrgId = org.getString("yzjparentorgid");
			long viewId= org.getLong("view");
			// Maps each view id to the remote parent ids of its children. A parent id repeats once
			// per child, which the later contains check tolerates.
			List<String> parentList = parentOrgMap.get(viewId);
			if( parentList != null )
			{
				parentList.add( yzjParentOrgId);
				continue;
			}
			List<String> yzjParentOrgIdList = new ArrayList<>(1);
			yzjParentOrgIdList.add(yzjParentOrgId );
			parentOrgMap.put(viewId , yzjParentOrgIdList);
		}
	}
	
	private static void genUpdateOrgParentIsLeafObj(DynamicObject org,Map<Long ,List<String>> parentOrgMap)
	{
		DynamicObject viewEntity = org.getDynamicObject("view");
		if (viewEntity == null) 
		{
			return;
		}
		long viewId = viewEntity.getLong( "id" );
		String yzjOrgId = org.getString("yzjorgid");
		List<String> yzjParentOrgIdList = parentOrgMap.get(viewId );
		// A row in a view with no recorded children is left unchanged, even if it is in the list.
		if( yzjParentOrgIdList == null )
		{
			return;
		}
		// For example, if view 10 has a child under "A", then A in view 10 becomes non-leaf,
		// control unit and statistics summary. B in view 10 becomes a leaf.
		if(yzjParentOrgIdList.contains(yzjOrgId) )
		{
			org.set("isleaf", Boolean.FALSE);
			org.set("isctrlunit", Boolean.TRUE);
			org.set("isstatsum", Boolean.TRUE);
		}
		else
		{
			org.set("isleaf", Boolean.TRUE);
			// For a row without children, the control-unit flag is cleared only when the view's
			// treetype is "16"; otherwise it is kept.
			if( "16".equals(viewEntity.getString("treetype") ) )
			{
				org.set("isctrlunit", Boolean.FALSE);
			}
			org.set("isstatsum", Boolean.FALSE);
		}
	}
}
