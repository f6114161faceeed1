package com.pelbevia.client.factory;
import com.pelbevia.client.common.BrokerClusterInfo;
import com.pelbevia.client.common.BrokerConfigInfo;
import com.pelbevia.client.common.BrokerRaftInfo;
import com.pelbevia.client.common.MessageUtils;
import com.pelbevia.client.config.ClientConfig;
import com.pelbevia.client.exception.TLQClientException;
import com.pelbevia.client.message.BuildMessage;
import com.pelbevia.client.message.MessageConsumerStats;
import com.pelbevia.client.remoting.RemotingClient;
import com.pelbevia.client.remoting.body.ConsumerStats;
import com.pelbevia.client.remoting.body.DiskIoStats;
import com.pelbevia.client.remoting.body.NetIoStats;
import com.pelbevia.client.remoting.body.NsTopicGroup;
import com.pelbevia.client.remoting.body.ProcessResource;
import com.pelbevia.client.remoting.body.ServerResource;
import com.pelbevia.client.remoting.common.CommonMessage;
import com.pelbevia.client.remoting.enums.ResponseCode;
import com.pelbevia.client.remoting.enums.ResponseCodeType;
import com.pelbevia.client.remoting.exception.RemotingConnectException;
import com.pelbevia.client.remoting.exception.RemotingSendRequestException;
import com.pelbevia.client.remoting.exception.RemotingTimeoutException;
import com.pelbevia.client.remoting.netty.MessageEncoderUtils;
import com.pelbevia.client.remoting.protocol.RemotingCommand;
import com.pelbevia.client.tools.admin.common.AdminResult;
import com.pelbevia.htp.client.proto.Broker;
import com.pelbevia.htp.client.proto.ClientNamesvr;
import com.pelbevia.htp.client.proto.CommonHeader;
import com.pelbevia.htp.client.proto.HtpAdmin;
import com.pelbevia.htp.client.proto.Metrics;
import com.pelbevia.protobuf.ByteString;
import com.pelbevia.protobuf.InvalidProtocolBufferException;
import com.pelbevia.slf4j.Logger;
import com.pelbevia.slf4j.LoggerFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

public class TLQClientAPIImpl {
    private static final Logger log = LoggerFactory.getLogger(TLQClientAPIImpl.class);

    private final ClientConfig clientConfig;
    private final RemotingClient remotingClient;

    /**
     * Queries process, memory, disk and network usage of one broker; a non-success status returns
     * a failure result instead of throwing, while transport errors and unparsable response bytes
     * propagate as exceptions.
     */
    public AdminResult brokerResourceMoni(final String addr, final long timeoutMillis)
            throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException,
            RemotingConnectException, InvalidProtocolBufferException {

        Map<String, Object> pro = new HashMap<>();
        pro.put(CommonHeader.HtpAttrType.ADMIN_CODE.name(), HtpAdmin.HtpAdminCode.BROKER_RESOURCES.name());
        pro.put(CommonHeader.HtpAttrType.ADMIN_OPERATION.name(), CommonHeader.HtpOperation.QUERY_OP.name());

        Broker.BrokerStats.Builder builder = Broker.BrokerStats.newBuilder();
        // The same version value goes into the protobuf header and into the plain "version"
        // attribute, so both must change together.
        final int clientVersion = 1;

        builder.setCommonHeader(CommonHeader.Common
                .newBuilder()
                .setVersion(clientVersion)
                .build());
        pro.put(CommonHeader.HtpAttrType.REQUEST_DATA.name(), builder.build().toByteArray());
        pro.put("version", clientVersion);

        // Credentials are attached only when a username is configured; the password is sent
        // alongside it even if it is null.
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(pro, clientConfig.getUsername() == null ? null : new Properties(){{
            put(CommonHeader.HtpAttrType.ACCESS_KEY.name(),clientConfig.getUsername());
            put(CommonHeader.HtpAttrType.ACCESS_SEC.name(),clientConfig.getPassword());
        }});

        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        // Asserts are off unless the JVM runs with -ea, so a null response would otherwise fail on
        // the next line with NullPointerException.
        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("brokerResourceMoni,---->BrokerAddr:[{}],[{}]", addr, ResponseCode.getStateCodeForRemark(ResponseCodeType.BROKER, statusCode));
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("query resource from broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode, remark);
        }

        ServerResource resource = new ServerResource();
        List<CommonHeader.HtpAttr> attrsList = response.getAttrsList();
        // Every RESPONSE_DATA attribute overwrites the resource built from an earlier one, so the
        // last such attribute wins; with none, a success result carries an empty ServerResource.
        for (CommonHeader.HtpAttr htpAttr : attrsList) {
            if (htpAttr.getName().toStringUtf8().equals(CommonHeader.HtpAttrType.RESPONSE_DATA.name())) {
                Broker.BrokerStats brokerStats = Broker.BrokerStats.parseFrom(htpAttr.getValue());

                // Only the first process entry is read; an empty stat list throws
                // IndexOutOfBoundsException here.
                CommonHeader.HtpProcStats htpProcStats = brokerStats.getStatList().get(0);
                ProcessResource processResource = new ProcessResource();
                processResource.setName(htpProcStats.getName().toStringUtf8().trim());
                processResource.setTitle(htpProcStats.getTitle().toStringUtf8().trim());
                processResource.setPid(htpProcStats.getPid());
                processResource.setParentId(htpProcStats.getParent());
                processResource.setPgid(htpProcStats.getPgid());
                processResource.setSessionId(htpProcStats.getSessid());
                processResource.setUid(htpProcStats.getUid());
                processResource.setEuid(htpProcStats.getEuid());
                processResource.setGid(htpProcStats.getGid());
                processResource.setEgid(htpProcStats.getEgid());
                processResource.setContextSwitches(htpProcStats.getContextSwitches());
                processResource.setVoluntarySwitches(htpProcStats.getVoluntarySwitches());
                processResource.setInvoluntarySwitches(htpProcStats.getInvoluntarySwitches());
                processResource.setStartTime(htpProcStats.getStartTime());
                processResource.setTimeSpent(htpProcStats.getTimeSpent());
                processResource.setNice(htpProcStats.getNice());
                // The state is stored as the enum's ordinal, so reordering the enum constants
                // changes the numbers callers see.
                processResource.setState(htpProcStats.getState().ordinal());
                processResource.setCpuPercent(htpProcStats.getCpuPercent());
                processResource.setProcSize(htpProcStats.getProcSize());
                processResource.setProcResident(htpProcStats.getProcResident());

                // 系统内存总量
                long totalMem = brokerStats.getSystem().getMemoryList().stream().mapToLong(CommonHeader.HtpMemStats::getTotal).sum();
                processResource.setTotalMem(totalMem);

                // Store and log on the same disk are reported as one entry
                List<DiskIoStats> diskIoStatsList = new ArrayList<>();
                CommonHeader.HtpDiskIOStats storeDisk = brokerStats.getStore();
                CommonHeader.HtpDiskIOStats logDisk = brokerStats.getLog();
                String storeDiskName = storeDisk.getDiskName().toStringUtf8().trim();
                String logDiskName = logDisk.getDiskName().toStringUtf8().trim();
                // Names are trimmed before comparing, so padded device names still match; when
                // equal, write bytes are summed and the disk size is counted once rather than
                // twice.
                if (storeDiskName.equals(logDiskName)) {
                    DiskIoStats diskIoStats = new DiskIoStats();
                    diskIoStats.setDiskName(storeDiskName);
                    diskIoStats.setWriteBytes(storeDisk.getWriteBytes() + logDisk.getWriteBytes());
                    // The filesystem list must contain an entry whose trimmed device name equals
                    // the disk name; if none matches, get(0) throws IndexOutOfBoundsException and
                    // the whole call fails.
                    diskIoStats.setTotalSize(brokerStats.getSystem().getFileSystemList().stream().filter(fs -> fs.getDeviceName().toStringUtf8().trim().equals(storeDiskName)).collect(Collectors.toList()).get(0).getSize());
                    diskIoStatsList.add(diskIoStats);
                } else {
                    DiskIoStats diskIo_Store = new DiskIoStats();
                    diskIo_Store.setDiskName(storeDiskName);
                    diskIo_Store.setWriteBytes(storeDisk.getWriteBytes());
                    // Same lookup rule as the merged case: a store disk with no matching
                    // filesystem entry throws instead of leaving the size unset.
                    diskIo_Store.setTotalSize(brokerStats.getSystem().getFileSystemList().stream().filter(fs -> fs.getDeviceName().toStringUtf8().trim().equals(storeDiskName)).collect(Collectors.toList()).get(0).getSize());
                    diskIoStatsList.add(diskIo_Store);

                    DiskIoStats diskIo_Log = new DiskIoStats();
                    diskIo_Log.setDiskName(logDiskName);
                    diskIo_Log.setWriteBytes(logDisk.getWriteBytes());
                    // The log disk needs its own matching filesystem entry; a missing one throws
                    // here after the store entry has already been added.
                    diskIo_Log.setTotalSize(brokerStats.getSystem().getFileSystemList().stream().filter(fs -> fs.getDeviceName().toStringUtf8().trim().equals(logDiskName)).collect(Collectors.toList()).get(0).getSize());
                    diskIoStatsList.add(diskIo_Log);
                }
                processResource.setDiskIoStatsList(diskIoStatsList);

                List<NetIoStats> netIoStatsList = new ArrayList<>();
                List<CommonHeader.HtpNetIOStats> listenNioList = brokerStats.getListenNioList();
                List<CommonHeader.HtpNetIOStats> raftNioList = brokerStats.getRaftNioList();

                // A single listen and raft interface with the same name are merged into one entry
                if (listenNioList.size() == 1 && raftNioList.size() == 1) {
                    CommonHeader.HtpNetIOStats listenNet = listenNioList.get(0);
                    CommonHeader.HtpNetIOStats raftNet = raftNioList.get(0);
                    String listenNetName = listenNet.getInterfaceName().toStringUtf8().trim();
                    String raftNetName = raftNet.getInterfaceName().toStringUtf8().trim();
                    // Counters of a shared interface are summed field by field, e.g. rx 100 on
                    // listen and 50 on raft give one entry with rx 150.
                    if (listenNetName.equals(raftNetName)) {
                        NetIoStats netIoStats = new NetIoStats();
                        netIoStats.setInterfaceName(listenNetName);
                        netIoStats.setRx(listenNet.getRx() + raftNet.getRx());
                        netIoStats.setTx(listenNet.getTx() + raftNet.getTx());
                        netIoStats.setIpackets(listenNet.getIpackets() + raftNet.getIpackets());
                        netIoStats.setOpackets(listenNet.getOpackets() + raftNet.getOpackets());
                        netIoStats.setIerrors(listenNet.getIerrors() + raftNet.getIerrors());
                        netIoStats.setOerrors(listenNet.getOerrors() + raftNet.getOerrors());
                        netIoStatsList.add(netIoStats);
                    } else {
                        // The constructor takes tx before rx, the reverse of the setter order used
                        // in the merged branch; keep that argument order when adding entries.
                        NetIoStats netIo_Listen = new NetIoStats(listenNetName, listenNet.getTx(), listenNet.getRx(), listenNet.getIpackets(), listenNet.getOpackets(), listenNet.getIerrors(), listenNet.getOerrors());
                        NetIoStats netIo_Raft = new NetIoStats(raftNetName, raftNet.getTx(), raftNet.getRx(), raftNet.getIpackets(), raftNet.getOpackets(), raftNet.getIerrors(), raftNet.getOerrors());
                        netIoStatsList.add(netIo_Listen);
                        netIoStatsList.add(netIo_Raft);
                    }
                } else {
                    listenNioList.forEach(listenNet -> {
                        netIoStatsList.add(new NetIoStats(listenNet.getInterfaceName().toStringUtf8().trim(), listenNet.getTx(), listenNet.getRx(), listenNet.getIpackets(), listenNet.getOpackets(), listenNet.getIerrors(), listenNet.getOerrors()));
                    });
                    raftNioList.forEach(raftNet -> {
                        netIoStatsList.add(new NetIoStats(raftNet.getInterfaceName().toStringUtf8().trim(), raftNet.getTx(), raftNet.getRx(), raftNet.getIpackets(), raftNet.getOpackets(), raftNet.getIerrors(), raftNet.getOerrors()));
                    });
                }
                processResource.setNetIoStatsList(netIoStatsList);

                resource.setProcessResource(processResource);
                resource.setSystemResource(brokerStats.getSystem());

                resource.setAcqTime(brokerStats.getTime());

            }
        }
        return AdminResult.success(resource);
    }

    /**
     * Fetches per-group consumption statistics for the given namespace, topic and group triples
     * from one broker; a non-success status is returned as a failure result.
     */
    public AdminResult queryConsumerStats(final String addr
            , final List<NsTopicGroup> nsTopicGroupList, final long timeoutMillis) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        MessageConsumerStats buildMessage = new MessageConsumerStats();
        buildMessage.setCommandType(2060);
        buildMessage.setNsTopicGroupList(nsTopicGroupList);
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        buildMessage.setVersion(1);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(buildMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int statusCode = response.getStatusCode();
        String remark = response.getRemark();
        log.info("queryConsumerStats,---->broker:[{}],[{}]", addr, remark);
        if (ResponseCode.SUCCESS.getStateCode() != statusCode) {
            log.error("queryConsumerStats from  broker [{}] exception {}", addr, "Error codes :" + statusCode + "，Exception :" + remark);
            return AdminResult.failure(statusCode, remark);
        }

        // The cast assumes the broker answered command 2060 with a consumer stats response; any
        // other decoded type throws ClassCastException.
        Metrics.CbConsumerStatsRsp message = (Metrics.CbConsumerStatsRsp) response.getMessage();
        assert message != null;

        List<ConsumerStats> returnList = new ArrayList<>();
        List<Metrics.ConsumerStats> consumerStatsList = message.getConsumerStatsList();
        for (Metrics.ConsumerStats consumerStats : consumerStatsList) {
            ConsumerStats cs = new ConsumerStats();
            cs.setNamespace(consumerStats.getConsumer().getDomain().toStringUtf8().trim());
            cs.setTopic(consumerStats.getConsumer().getTopic().toStringUtf8().trim());
            cs.setGroup(consumerStats.getConsumer().getGroup().toStringUtf8().trim());
            cs.setConsumerMsgSize(consumerStats.getMsgTotalSize());
            cs.setConsumerMsgOffset(consumerStats.getAckOffset().getConsumequeueOffset());
            long minOffset = consumerStats.getTopicMinOffset().getConsumequeueOffset();
            long maxOffset = consumerStats.getTopicMaxOffset().getConsumequeueOffset();
            cs.setTopicMinOffset(minOffset);
            cs.setTopicMaxOffset(maxOffset);
            // Offsets are inclusive, so a topic spanning 5..9 holds 9 + 1 - 5 = 5 messages; a min
            // offset of -1 means the queue is empty and the total is reported as 0 rather than
            // computed from the sentinel.
            cs.setTopicMsgTotal(minOffset != -1 ? (maxOffset + 1 - minOffset) : 0);
            cs.setConsumerOnlineCount(consumerStats.getConsumerOnlineCount());
            cs.setPullRequestCount(consumerStats.getPullRequestCount());
            // The consume model is passed as the raw protobuf enum number, so values unknown to
            // this client still come through.
            cs.setConsumeModel(consumerStats.getConsumeModelValue());

            returnList.add(cs);
        }
        return AdminResult.success(returnList);
    }

    /**
     * Unlike the other calls here, a failure from the name server is thrown as TLQClientException
     * rather than returned as a result.
     */
    public List<BrokerClusterInfo> getBrokerCluster(String addr, String clusterName, long timeoutMillis) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException, TLQClientException {
         List<BrokerClusterInfo> result = new ArrayList<>();
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(7);
        buildMessage.setClusterName(clusterName);
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);
        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int resultCode = response.getStatusCode();
        String remark = ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR, resultCode);
        ClientNamesvr.CnGetBrokerClusterResp cnGetBrokerClusterResp = (ClientNamesvr.CnGetBrokerClusterResp) response.getMessage();
        log.info("getBrokerCluster,---->nameserver:[{}],[{}]", addr, remark);
        // The error is raised only when a response body was decoded; a failure status with no body
        // falls through to the assert below.
        if (null != cnGetBrokerClusterResp && ResponseCode.SUCCESS.getStateCode() != resultCode) {
            log.error("getBrokerCluster from  nameserver [{}] exception {}", addr, "Error codes :" + resultCode + "，Exception :" + remark);
            throw new TLQClientException(resultCode, remark);
        }
        // With assertions off, a null body reaches the loop and throws NullPointerException
        // instead of a TLQClientException.
        assert cnGetBrokerClusterResp != null;
        for (ClientNamesvr.BrokerClusterInfo brokerClusterInfo1 : cnGetBrokerClusterResp.getBrokerClusterList()) {
            BrokerClusterInfo brokerClusterInfo = new BrokerClusterInfo();
            BrokerConfigInfo brokerConfigInfo = new BrokerConfigInfo();
            brokerConfigInfo.setBrokerName(brokerClusterInfo1.getBrokerConfig().getBrokerName().toStringUtf8().trim());
            brokerConfigInfo.setIp(brokerClusterInfo1.getBrokerConfig().getIp().toStringUtf8().trim());
            brokerConfigInfo.setPort(brokerClusterInfo1.getBrokerConfig().getPort());
            brokerConfigInfo.setAutoCreateTopic(brokerClusterInfo1.getBrokerConfig().getAutoCreateTopic());
            brokerConfigInfo.setClusterName(brokerClusterInfo1.getBrokerConfig().getClusterName().toStringUtf8().trim());
            brokerConfigInfo.setBrokerStatus(brokerClusterInfo1.getBrokerConfig().getBrokerStatus());

            brokerClusterInfo.setBrokerConfigInfo(brokerConfigInfo);
            List<BrokerRaftInfo> brokerRaftInfos = new ArrayList<>();
            for (ClientNamesvr.BrokerRaftInfo brokerRaftInfo1 : brokerClusterInfo1.getRaftNodesList()) {
                BrokerRaftInfo brokerRaftInfo = new BrokerRaftInfo();
                brokerRaftInfo.setBrokerId(brokerRaftInfo1.getBrokerId());
                brokerRaftInfo.setRole(brokerRaftInfo1.getRole());
                brokerRaftInfo.setRaftId(brokerRaftInfo1.getRaftId());
                brokerRaftInfo.setRaftTerm(brokerRaftInfo1.getRaftTerm());
                brokerRaftInfo.setBrokerName(brokerRaftInfo1.getBrokerName().toStringUtf8().trim());
                brokerRaftInfo.setIp(brokerRaftInfo1.getIp().toStringUtf8().trim());
                brokerRaftInfo.setPort(brokerRaftInfo1.getPort());
                brokerRaftInfo.setRegisterTime(brokerRaftInfo1.getRegisterTime());
                brokerRaftInfo.setLastActiveTime(brokerRaftInfo1.getLastActiveTime());
                brokerRaftInfo.setStatus(brokerRaftInfo1.getState());
                // A version that is blank after trimming is shown as "--", while an empty one
                // leaves the field unset; the null check runs after equals and never changes the
                // outcome, since equals already handles null.
                String brokerVer = brokerRaftInfo1.getBrokerVer().toStringUtf8();
                if (!"".equals(brokerVer) && null != brokerVer) {
                    brokerRaftInfo.setBrokerVer("".equals(brokerVer.trim()) ? "--" : brokerVer.trim());
                }
                brokerRaftInfos.add(brokerRaftInfo);
            }
            brokerClusterInfo.setBrokerRaftInfoList(brokerRaftInfos);
            result.add(brokerClusterInfo);
        }
        return result;
    }

    /**
     * Asks the name server to remove one offline broker node, identified by cluster, broker name
     * and raft id; the result carries no data on success.
     */
    public AdminResult deleteOfflineBrokerList(String addr, String clusterName, String brokerName, String raftId,
                                               long timeoutMillis) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(15);
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        buildMessage.setClusterName(clusterName);
        buildMessage.setBrokerName(brokerName);
        buildMessage.setRaftId(raftId);
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int resultCode = response.getStatusCode();
        String remark = ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR, resultCode);
        log.info("deleteOfflineBrokerList,---->nameserver:[{}],[{}]", addr, remark);
        if (ResponseCode.SUCCESS.getStateCode() != resultCode) {
            log.error("Delete offline brokerList from nameServer [{}] exception {}", addr, "Error codes :" + resultCode + "，Exception :" + remark);
            return AdminResult.failure(resultCode, remark);
        }
        return AdminResult.success();
    }

    /**
     * Returns the trimmed cluster names known to the name server; a success response without a
     * body still yields an empty list rather than a failure.
     */
    public AdminResult fetchClusterName(String addr, long timeoutMillis) throws InterruptedException, RemotingTimeoutException, RemotingSendRequestException, RemotingConnectException {
        BuildMessage buildMessage = new BuildMessage();
        buildMessage.setCommandType(9);
        buildMessage.setUsername(clientConfig.getUsername());
        buildMessage.setPassword(clientConfig.getPassword());
        CommonMessage commonMessage = MessageUtils.bulidMessage(buildMessage);

        RemotingCommand request = MessageEncoderUtils.MessageEncoderToRemotingCommand(commonMessage);
        RemotingCommand response = this.remotingClient.invokeSync(addr, request, timeoutMillis);
        assert response != null;
        int resultCode = response.getStatusCode();
        String remark = ResponseCode.getStateCodeForRemark(ResponseCodeType.NAMESVR, resultCode);
        log.info("fetchClusterName,---->nameserver:[{}],[{}]", addr, remark);
        if (ResponseCode.SUCCESS.getStateCode() != resultCode) {
            log.error("Get clusterName from nameServer [{}] exception {}", addr, "Error codes :" + resultCode + "，Exception :" + remark);
            return AdminResult.failure(resultCode, remark);
        }
        List<String> returnList = new ArrayList<>();
        ClientNamesvr.CnGetClusterNamesResp clusterNames = (ClientNamesvr.CnGetClusterNamesResp) response.getMessage();
        if (clusterNames != null) {
            List<ByteString> clusterNamesList = clusterNames.getClusterNamesList();
            returnList = clusterNamesList.stream().map(clusterName -> clusterName.toStringUtf8().trim()).collect(Collectors.toList());
            return AdminResult.success(returnList);
        }
        return AdminResult.success(returnList);
    }
}
