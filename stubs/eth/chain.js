// Stand-in Ethereum node: a ganache chain on 127.0.0.1:8545 with deterministic accounts,
// on which the first account deploys two Token contracts and a Payer; prints their addresses.
const fs = require('fs');
const ganache = require('ganache');
const solc = require('solc');

const input = { language: 'Solidity', sources: { 'Token.sol': { content: fs.readFileSync(__dirname + '/Token.sol', 'utf8') } },
	settings: { outputSelection: { '*': { '*': ['evm.bytecode.object'] } } } };
const contracts = JSON.parse(solc.compile(JSON.stringify(input))).contracts['Token.sol'];

const server = ganache.server({ wallet: { deterministic: true }, logging: { quiet: true } });
server.listen(8545, '127.0.0.1', async () => {
	const [from] = await server.provider.request({ method: 'eth_accounts', params: [] });
	for (const name of ['token 1', 'token 2', 'payer']) {
		const data = '0x' + contracts[name == 'payer' ? 'Payer' : 'Token'].evm.bytecode.object;
		const hash = await server.provider.request({ method: 'eth_sendTransaction', params: [{ from, data, gas: '0x100000' }] });
		const receipt = await server.provider.request({ method: 'eth_getTransactionReceipt', params: [hash] });
		console.log(name + ': ' + receipt.contractAddress);
	}
});
